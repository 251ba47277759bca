/*
 * Calls the sign-up REST services straight from ApiFactory, with no screens. It covers the
 * e-mailed code check, account creation, the token it returns, a repeated address and a refused
 * login. The stub server keeps the mailed code, which the test reads back in place of the user's
 * inbox.
 */
package com.dormetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.auth0.android.jwt.JWT;
import com.dormetro.android.network.ApiFactory;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.service.SignupService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Sign-up against the stub server, through ApiFactory's services at the URL the setting gives. */
@RunWith(RobolectricTestRunner.class)
public class SignupBackendTest {
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void signsUpWithTheMailedCode() throws Exception {
        // Started here, since no TestApp helper runs in this test.
        server.start();
        SignupService signup = new ApiFactory().createSignupService();

        assertTrue(signup.sendEmail("mina@mail.test", "device-1").blockingFirst().isSuccess());
        // A wrong code fails before the real one is read and accepted.
        assertFalse(signup.emailCodeValidate("wrong", "device-1").blockingFirst().isSuccess());
        String code = server.lastMailedCode("mina@mail.test");
        assertTrue(signup.emailCodeValidate(code, "device-1").blockingFirst().isSuccess());

        BaseResponse account = signup.requestSignup("device-1", "secret123", "secret123", true, "push").blockingFirst();
        assertTrue(account.isSuccess());
        // The token parses as a JWT whose id claim is the returned uid, and isExpired(0) allows no
        // leeway.
        JWT loginToken = new JWT(account.getResultItem("token"));
        assertEquals(account.getResultItem("uid"), loginToken.getId());
        assertFalse(loginToken.isExpired(0));

        // A second sendEmail for the signed-up address, from another device, fails with result
        // code E1001.
        assertEquals("E1001", signup.sendEmail("mina@mail.test", "device-2").blockingFirst().getResultCode());

        // a wrong password is refused in the envelope, which the login dialog shows
        assertEquals("E2001", new ApiFactory().createUserInfoService().login("device-1", "mina@mail.test", "wrong")
                .blockingFirst().getResultCode());
    }
}
