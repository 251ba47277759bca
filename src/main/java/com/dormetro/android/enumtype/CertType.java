/*
 * Certification kinds EMAIL, PHONE, ADULT and IDCARD, with no extra data.
 */
package com.dormetro.android.enumtype;

public enum CertType {
    EMAIL,
    PHONE,
    ADULT,
    IDCARD
}
