package flipboard.model

/** A viewability vendor's verification script that an ad asks to run. */
class VendorVerification {
    var vendorKey: String? = null
    var javascriptResourceUrl: String? = null
    var verificationParameters: String? = null
}
