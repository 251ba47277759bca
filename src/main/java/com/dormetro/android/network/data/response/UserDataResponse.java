/*
 * Response with a user's detail, their list of CertInfo entries and their cover image strings. It
 * adds nothing to the base envelope beyond storing and returning these three references.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.CertInfo;
import com.dormetro.android.data.UserDetail;

import java.util.ArrayList;
import java.util.List;

public class UserDataResponse extends BaseResponse {

    /**
     * Declared as List, while coverImages is declared as ArrayList, so the certificate list can be
     * any List implementation.
     */
    private List<CertInfo> certInfos;

    private ArrayList<String> coverImages;


    private UserDetail userDetail;

    public final List<CertInfo> getCertInfos() {
        return this.certInfos;
    }

    public final ArrayList<String> getCoverImages() {
        return this.coverImages;
    }

    public final UserDetail getUserDetail() {
        return this.userDetail;
    }

    public final void setCertInfos(List<CertInfo> certInfos) {
        this.certInfos = certInfos;
    }

    public final void setCoverImages(ArrayList<String> coverImages) {
        this.coverImages = coverImages;
    }

    public final void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }
}
