// Stand-in for the Sourcepoint CMP library (not served here): the native message a client is handed.
package com.sourcepoint.cmplibrary.core.nativemessage

class MessageStructure(val messageId: Int = 0)
