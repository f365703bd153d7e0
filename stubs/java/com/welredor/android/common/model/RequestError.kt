// Stand-in for the audience analytics SDK's error body of a failed request (analytics service, not available here).
package com.welredor.android.common.model

class RequestError(val message: String?)
