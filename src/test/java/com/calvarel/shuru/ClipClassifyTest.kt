/*
 * Checks ClipClassify.classify against one sample of each category, and against texts where the
 * categories compete.
 */
package com.calvarel.shuru

import org.junit.Assert.assertEquals
import org.junit.Test

class ClipClassifyTest {
    @Test fun classifiesEachKind() {
        assertEquals(ClipClassify.LINK, ClipClassify.classify("https://example.com/a?b=1"))
        assertEquals(ClipClassify.EMAIL, ClipClassify.classify("邮箱：zhang.san@example.com"))
        // Spaces inside the phone number are expected not to stop the match.
        assertEquals(ClipClassify.PHONE, ClipClassify.classify("手机 138 1234 5678"))
        assertEquals(ClipClassify.CODE, ClipClassify.classify("您的验证码是 482913，5 分钟内有效"))
        assertEquals(ClipClassify.ADDRESS, ClipClassify.classify("南通市人民路88号"))
        assertEquals(ClipClassify.UNCAT, ClipClassify.classify("今天晚上一起吃饭吗"))
    }

    /**
     * Expects an address to outrank a phone number in the same text, a lone six-digit number to
     * count as a code, and a year-month number such as 202403 to stay uncategorised.
     */
    @Test fun addressWinsOverPhoneAndYearMonthIsNoCode() {
        assertEquals(ClipClassify.ADDRESS, ClipClassify.classify("收货地址：江苏省南通市崇川区人民路88号 13812345678"))
        assertEquals(ClipClassify.CODE, ClipClassify.classify("482913"))
        assertEquals(ClipClassify.UNCAT, ClipClassify.classify("202403"))
        // 「超市」 is no city, so the street hit in 「知道」 alone does not make an address.
        assertEquals(ClipClassify.UNCAT, ClipClassify.classify("你知道楼下超市几点关门吗"))
    }
}
