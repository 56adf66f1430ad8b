/*
 * Sorts a clipboard text locally into one of five built-in groups (link, phone, email,
 * verification code, address), or the uncategorized id when nothing fits. classify trims the text
 * and tests the kinds in a fixed order. The code check runs first, and a positive address check
 * makes email, phone and link give way. The email, phone and link checks find their matches, then
 * pass them to isPrimary. isPrimary removes the matched spans, the label words and punctuation,
 * and accepts only if little text is left over. The address check instead adds up points from
 * several Chinese address patterns.
 */
package com.calvarel.shuru

import kotlin.math.max

/**
 * 本地自动分类：链接 / 验证码 / 地址 / 电子邮箱 / 电话。
 * 保守启发式：都不像时归入「未分类」。
 */
object ClipClassify {
  const val UNCAT = ""
  const val LINK = "link"
  const val CODE = "code"
  const val ADDRESS = "address"
  const val EMAIL = "email"
  const val PHONE = "phone"

  /** 内置分组：id + 初始中文名。 */
  data class Builtin(val id: String, val name: String)

  val builtins: List<Builtin> = listOf(
    Builtin(LINK, "链接"),
    Builtin(PHONE, "电话"),
    Builtin(EMAIL, "邮箱"),
    Builtin(CODE, "验证码"),
    Builtin(ADDRESS, "地址"),
  )

  /** 新建自定义分组时不允许用的名字（保留名 + 内置分组名）。 */
  val reservedNames: Set<String> = setOf("全部", "未分类", "管理") + builtins.map { it.name }

  fun builtinName(id: String): String? = builtins.firstOrNull { it.id == id }?.name
  fun isBuiltin(id: String): Boolean = builtins.any { it.id == id }

  /** 按优先级把原文归到其中一个内置分组；都不像则返回 UNCAT(未分类)。 */
  fun classify(textIn: String): String {
    val s = textIn.trim()
    if (s.isEmpty()) return UNCAT
    // 验证码最先判定
    if (isCode(s)) return CODE
    // 像地址时，邮箱/电话/链接都让位给地址
    val a = isAddress(s)
    // Example: "收货地址：人民路12号 电话13812345678" holds a phone number, but it scores 6 as an address, so
    // it is filed as ADDRESS rather than PHONE.
    if (isEmail(s) && !a) return EMAIL
    if (isPhone(s) && !a) return PHONE
    if (isLink(s) && !a) return LINK
    if (a) return ADDRESS
    return UNCAT
  }

  // ── email ──────────────────────────────────────────────────
  // 本地段首字符须为字母或数字
  private val EMAIL_RE =
    Regex("(?i)[a-z0-9][a-z0-9._%+\\-]*@[a-z0-9][a-z0-9.\\-]*\\.[a-z]{2,24}")
  private val EMAIL_LABEL =
    Regex("(?i)(?:我的)?(?:电子)?(?:邮箱|邮件|email|e-mail)")

  internal fun isEmail(text: String): Boolean {
    val ranges = EMAIL_RE.findAll(text).map { it.range }.toList()
    if (ranges.isEmpty()) return false
    return isPrimary(text, ranges, EMAIL_LABEL)
  }

  // ── 电话 ───────────────────────────────────────────────────
  // 中国大陆：手机 1[3-9]xxxxxxxxx / +86、0086 或 86 前缀 / 400/800 热线 / 带区号座机
  private val MOBILE_RE = Regex("(?:(?:\\+|00)?86[\\s\\-]*)?1[3-9](?:[\\s\\-]?\\d){9}")
  private val LANDLINE_RE = Regex("0\\d{2,3}[\\s\\-]?\\d{7,8}")
  private val TOLL_RE = Regex("(?:400|800)[\\s\\-]?\\d{3}[\\s\\-]?\\d{4}")
  private val PHONE_LABEL =
    Regex("(?i)(?:联系)?(?:电话|手机|手机号|固话|座机|传真|tel|fax|phone)(?:号码|号)?")

  internal fun isPhone(text: String): Boolean {
    // The three patterns can match the same digits. The ranges are merged so that overlapping hits
    // count once in isPrimary's total match length.
    val nums = (MOBILE_RE.findAll(text) + LANDLINE_RE.findAll(text) + TOLL_RE.findAll(text))
      .map { it.range }.toList()
    if (nums.isEmpty()) return false
    return isPrimary(text, mergeRanges(nums), PHONE_LABEL)
  }

  // ── 链接 ───────────────────────────────────────────────────
  // 带协议的任意 URL，或裸域名 host.<常见 TLD>[/path]。裸域名要求左边界像 host 起点，
  // 避免从「xxx@example.com」或「a.b.c.com」中间截出误命中
  private val URL_RE = Regex(
    "(?i)((?:https?|ftp|magnet):(?:\\/\\/)?[^\\s<>\"'）\\]]+)" +
      "|(?:www\\.)[a-z0-9][a-z0-9\\-]*(?:\\.[a-z0-9][a-z0-9\\-]*)+[^\\s<>\"'）\\]]*" +
      "|(?<![@\\w])[a-z0-9][a-z0-9\\-]*(?:\\.[a-z0-9][a-z0-9\\-]*)*\\.(?:com|cn|net|org|io|app|me|co|edu|gov|xyz|cc|tv|info|top|vip|shop|cloud|ai|dev|pro|club|site|win|ltd)(?:\\.[a-z]{2})?(?:[/:?#][^\\s<>\"'）\\]]*)?"
  )
  private val LINK_LABEL =
    Regex("(?i)(?:网址|链接|网页|主页|url|link)")

  internal fun isLink(text: String): Boolean {
    // Dropping hits that contain '@' keeps an email address from also counting as a link. The
    // bare-domain branch uses a lookbehind so it cannot start right after '@' or a word character.
    val urls = URL_RE.findAll(text).toList().filter { !it.value.contains('@') } // 排掉含 @ 的命中
    if (urls.isEmpty()) return false
    return isPrimary(text, urls.map { it.range }, LINK_LABEL)
  }

  // ── 验证码 ──────────────────────────────────────────────────
  private val OTP_KEYWORD = Regex(
    "验证码|校验码|动态码|确认码|短信码|验证代码|校验代码|" +
      "(?i)(?:verification\\s*code|otp|auth(?:entication)?\\s*code)"
  )
  private val OTP_NEAR = Regex("(?:码|code)\\s*[:：是为=]?\\s*\\d{4,8}", RegexOption.IGNORE_CASE)
  private val OTP_NUM = Regex("(?<!\\d)\\d{4,8}(?!\\d)")
  private val YYYYMM = Regex("(?:19|20)\\d{2}(?:0[1-9]|1[0-2])")

  internal fun isCode(text: String): Boolean {
    val s = text.trim()
    // A text that is exactly six digits counts as a code unless it looks like a year and month.
    // Example: "483920" returns true, but "202312" (2023, December) falls through to the keyword
    // test.
    if (Regex("\\d{6}").matches(s) && !YYYYMM.matches(s)) return true
    // Otherwise a keyword, or "码"/"code" followed closely by 4 to 8 digits, must appear. Without
    // one of them, no number is treated as a code.
    if (!OTP_KEYWORD.containsMatchIn(s) && !OTP_NEAR.containsMatchIn(s)) return false
    return OTP_NUM.findAll(s).any { m ->
      val ns = m.value
      // Numbers shaped like year and month, such as "202401", are rejected here too.
      ns.length in 4..8 && !MOBILE_RE.matches(ns) && !YYYYMM.matches(ns)
    }
  }

  // ── 地址 ───────────────────────────────────────────────────
  private val ADDR_LABEL = Regex("(?:收货|寄送|邮寄|配送)?地址\\s*[:：]")
  private val ADDR_POSTAL = Regex("(?:邮编|邮政编码)\\s*[:：]?\\s*\\d{6}")
  private val ADDR_PROVINCE = Regex("[\\u4e00-\\u9fff]{2,8}(?:省|自治区|特别行政区)")
  private val ADDR_CITY_DISTRICT =
    Regex("[\\u4e00-\\u9fff]{2,8}(?:市|州|盟)[\\u4e00-\\u9fff]{1,10}(?:区|县|旗|新区|园区|开发区)")
  // city 单独出现时避开超市/城市/集市/夜市/上市，以及市场/市政/市委/市民
  private val ADDR_CITY = Regex("[\\u4e00-\\u9fff]{2,8}(?<![超城集夜上])市(?![场政委民])")
  // district 前至少两个汉字
  private val ADDR_DISTRICT = Regex("[\\u4e00-\\u9fff]{2,10}(?:新区|园区|开发区|区|县|旗)")
  private val ADDR_STREET = Regex("[\\u4e00-\\u9fff0-9]+(?:东|西|南|北)?(?:大街|大道|路|街|道|巷|弄|胡同)")
  private val ADDR_NO = Regex("\\d{1,5}号(?:院|楼|门|门面)?")
  private val ADDR_BUILDING = Regex("(?:\\d+|[一二三四五六七八九十百]+)(?:栋|幢|单元|座|号楼)|(?:\\d+|[一二三四五六七八九十]+)(?:楼|层|室|号房)")
  private val ADDR_COMMUNITY = Regex("[\\u4e00-\\u9fff0-9]{1,16}(?:小区|花园|公寓|大厦|广场|家园|新村|别墅|写字楼)")
  // 镇/乡/村/屯 前须带至少一个汉字或数字
  private val ADDR_VILLAGE = Regex("[\\u4e00-\\u9fff0-9]{1,12}(?:镇|乡|村|屯)")

  /**
   * 地址判定用「累计信号分」而不是「任一强信号即判」：单枚「南通市」/ 单枚「某区」
   * 不构成地址，必须和门牌号/小区名/街道等其他信号同时累积才算。
   */
  internal fun isAddress(text: String): Boolean {
    // Each pattern adds its points at most once, and a total of 3 is needed. Example: "南通市崇川区"
    // scores only 2 (city+district), but "南通市崇川区人民路8号" scores 2+2+2 = 6.
    var score = 0
    if (ADDR_LABEL.containsMatchIn(text)) score += 2
    if (ADDR_POSTAL.containsMatchIn(text)) score += 1
    if (ADDR_PROVINCE.containsMatchIn(text)) score += 2
    if (ADDR_CITY_DISTRICT.containsMatchIn(text)) score += 2
    else if (ADDR_CITY.containsMatchIn(text) || ADDR_DISTRICT.containsMatchIn(text)) score += 1
    if (ADDR_STREET.containsMatchIn(text)) score += 2
    if (ADDR_NO.containsMatchIn(text)) score += 2
    if (ADDR_BUILDING.containsMatchIn(text)) score += 1
    if (ADDR_COMMUNITY.containsMatchIn(text)) score += 1
    if (ADDR_VILLAGE.containsMatchIn(text)) score += 1
    return score >= 3
  }

  // ── shared helpers ─────────────────────────────────────────
  /**
   * 主导判定：扣掉命中区间 + 上下文标签后，
   * 残留为空、不超过 24 字，或不足命中总长的 1/3 → 整体就是目标；否则视为夹杂内容，拒判。
   */
  private fun isPrimary(text: String, ranges: List<IntRange>, label: Regex): Boolean {
    val rest = strip(remainder(text, ranges), label)
    if (rest.isEmpty()) return true
    val matchLen = ranges.sumOf { it.last - it.first + 1 }
    // Past 24 characters, the leftover must be under a third of the summed match length. For email
    // and link that sum uses the unmerged ranges.
    return rest.length <= 24 || rest.length * 3 < matchLen
  }

  /** 取出 ranges 之外的拼接残留（区间相交/相邻则合并）。 */
  private fun remainder(text: String, ranges: List<IntRange>): String {
    val sb = StringBuilder()
    var pos = 0
    // Ranges arrive merged and sorted. Taking the max keeps pos from moving backwards, so no text
    // is appended twice.
    for (r in mergeRanges(ranges)) {
      if (r.first > pos) sb.append(text, pos, r.first)
      pos = max(pos, r.last + 1)
    }
    if (pos < text.length) sb.append(text, pos, text.length)
    return sb.toString()
  }

  private fun mergeRanges(ranges: List<IntRange>): List<IntRange> {
    if (ranges.isEmpty()) return emptyList()
    val sorted = ranges.sortedBy { it.first }
    val out = mutableListOf<IntRange>()
    var cur = sorted[0]
    for (i in 1 until sorted.size) {
      val r = sorted[i]
      // Touching ranges are joined as well. Example: 0..3 and 4..6 become 0..6.
      if (r.first <= cur.last + 1) cur = cur.first..max(cur.last, r.last)
      else { out.add(cur); cur = r }
    }
    out.add(cur)
    return out
  }

  private val PUNCT = Regex(
    "[\\s,，。.;；:：、\\-_|／/（）()【】\\[\\]\"'“”‘’]+"
  )

  /** 去掉上下文标签（地址：/邮箱：…）与标点，返回真正有意义的残留文本。 */
  private fun strip(text: String, label: Regex): String =
    text.replace(label, "").replace(PUNCT, "").trim()
}
