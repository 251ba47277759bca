package com.dormetro.android

/** Pages of the service's guide opened in the app's web view. */
object GuideUrls {
    private const val GUIDE_HOST = "https://guide.example"

    /**
     * Each guide page is a path under GUIDE_HOST, which has no trailing slash.
     */
    fun onBoardingUrl(): String = "$GUIDE_HOST/onboarding"
}
