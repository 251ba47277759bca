/*
 * Carries the query for a paged search of nearby people. The page number and page size come from
 * the constructor, and every filter value is copied from a PeopleFilter. Page and size are fixed
 * once built. Every other field can be replaced afterwards through its setter, and each getter
 * returns the stored value or list reference as it is.
 */
package com.dormetro.android.network.data.request;

import com.dormetro.android.data.PeopleFilter;

import java.util.List;

public final class PeopleNearRequest {
    /**
     * Final, with no setter, so the page index and page size stay the same for the life of the
     * request.
     */
    private final int page;
    private final int size;

    private int distance;
    private int ageMin;
    private int ageMax;
    private int position;
    private int positionMin;
    private int positionMax;
    private boolean isSingle;
    private boolean isCouple;
    private boolean isMarred;
    private int heightMin;
    private int heightMax;
    /**
     * Boxed, so the latitude and longitude can be null when the filter's getters return null. The
     * int and boolean fields cannot be null.
     */
    private Double lat;
    private Double lon;

    /**
     * These list fields get no default value. Each holds whatever reference the matching filter
     * getter returns, which may be null.
     */
    private List<Integer> drinkings;
    private List<Integer> smokings;
    private List<Integer> bodyTypeList;
    /**
     * Like the lists, these two flags get no default value and take the filter's value directly.
     */
    private boolean isCity;
    private boolean isOnline;

    /**
     * Throws NullPointerException when peopleFilter is null, because its getters are called
     * without a check.
     */
    public PeopleNearRequest(PeopleFilter peopleFilter, int page, int size) {
        this.page = page;
        this.size = size;
        // Every field set in this default block is assigned again from peopleFilter below. The
        // values a finished request holds therefore always come from the filter.
        distance = 160;
        ageMin = 19;
        ageMax = 55;
        position = -1;
        positionMin = 1;
        positionMax = 5;
        isSingle = true;
        isCouple = true;
        isMarred = true;
        heightMin = 130;
        heightMax = 200;

        // Copies the filter value by value. Afterwards the request keeps no reference to
        // peopleFilter itself, only to the lists its getters returned.
        lat = peopleFilter.getLat();
        lon = peopleFilter.getLon();
        distance = peopleFilter.getDistance();
        ageMin = peopleFilter.getAgeMin();
        ageMax = peopleFilter.getAgeMax();
        position = peopleFilter.getPosition();
        positionMin = peopleFilter.getPositionMin();
        positionMax = peopleFilter.getPositionMax();
        isSingle = peopleFilter.isSingle();
        isCouple = peopleFilter.isCouple();
        isMarred = peopleFilter.isMarred();
        drinkings = peopleFilter.getDrinkings();
        smokings = peopleFilter.getSmokings();
        heightMin = peopleFilter.getHeightMin();
        heightMax = peopleFilter.getHeightMax();
        bodyTypeList = peopleFilter.getBodyTypeList();
        isCity = peopleFilter.isCity();
        isOnline = peopleFilter.isOnline();
    }

    public final int getAgeMax() {
        return this.ageMax;
    }

    public final int getAgeMin() {
        return this.ageMin;
    }

    /**
     * Hands back the field itself, so changing the returned list changes what this request holds.
     * The same applies to getDrinkings and getSmokings.
     */
    public final List<Integer> getBodyTypeList() {
        return this.bodyTypeList;
    }

    public final int getDistance() {
        return this.distance;
    }

    public final List<Integer> getDrinkings() {
        return this.drinkings;
    }

    public final int getHeightMax() {
        return this.heightMax;
    }

    public final int getHeightMin() {
        return this.heightMin;
    }

    public final Double getLat() {
        return this.lat;
    }

    public final Double getLon() {
        return this.lon;
    }

    public final int getPage() {
        return this.page;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getPositionMax() {
        return this.positionMax;
    }

    public final int getPositionMin() {
        return this.positionMin;
    }

    public final int getSize() {
        return this.size;
    }

    public final List<Integer> getSmokings() {
        return this.smokings;
    }

    public final boolean isCity() {
        return this.isCity;
    }

    public final boolean isCouple() {
        return this.isCouple;
    }

    public final boolean isMarred() {
        return this.isMarred;
    }

    public final boolean isOnline() {
        return this.isOnline;
    }

    public final boolean isSingle() {
        return this.isSingle;
    }

    public final void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public final void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public final void setBodyTypeList(List<Integer> bodyTypeList) {
        this.bodyTypeList = bodyTypeList;
    }

    public final void setCity(boolean isCity) {
        this.isCity = isCity;
    }

    public final void setCouple(boolean isCouple) {
        this.isCouple = isCouple;
    }

    public final void setDistance(int distance) {
        this.distance = distance;
    }

    public final void setDrinkings(List<Integer> drinkings) {
        this.drinkings = drinkings;
    }

    public final void setHeightMax(int heightMax) {
        this.heightMax = heightMax;
    }

    public final void setHeightMin(int heightMin) {
        this.heightMin = heightMin;
    }

    public final void setLat(Double lat) {
        this.lat = lat;
    }

    public final void setLon(Double lon) {
        this.lon = lon;
    }

    public final void setMarred(boolean isMarred) {
        this.isMarred = isMarred;
    }

    public final void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setPositionMax(int positionMax) {
        this.positionMax = positionMax;
    }

    public final void setPositionMin(int positionMin) {
        this.positionMin = positionMin;
    }

    public final void setSingle(boolean isSingle) {
        this.isSingle = isSingle;
    }

    public final void setSmokings(List<Integer> smokings) {
        this.smokings = smokings;
    }
}
