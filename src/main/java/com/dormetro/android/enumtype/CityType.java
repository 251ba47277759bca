/*
 * Eighteen regions with Korean display labels; SEJONG is declared last, after FOREIGN_COUNTRY, so
 * its ordinal is 17 and any code that relies on order sees it at the end.
 */
package com.dormetro.android.enumtype;

public enum CityType {
    SEOUL("서울"),
    GYEONGGI("경기"),
    INCHEON("인천"),
    DAEJEON("대전"),
    CHUNGBUK("충북"),
    CHUNGNAM("충남"),
    GANGWON("강원"),
    BUSAN("부산"),
    GYEONGBUK("경북"),
    GYEONGNAM("경남"),
    DAEGU("대구"),
    ULSAN("울산"),
    GWANGJU("광주"),
    JEOLLABUK("전북"),
    JEOLLANAM("전남"),
    JEJU("제주"),
    FOREIGN_COUNTRY("해외"),
    SEJONG("세종");

    private final String text;

    CityType(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }
}
