/*
 * Keeps a clipboard history and a list of user-made categories in memory, loading both from a JSON
 * file when the object is built and rewriting the whole file after every change. Each public
 * method is @Synchronized, so they all work on the two shared lists under the object's lock. The
 * private helpers run only from inside those methods or from init. Reading goes through load and
 * readItem, which accept the object format or the older bare array. Edits update items or custom,
 * then call save. Items left pending by a load get a category only when classifyPending is called.
 */
package com.calvarel.shuru

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 剪贴板历史存储（磁盘 JSON，纯 org.json）。
 *
 * 磁盘格式（v2，首字符是 '{'）：
 *   { "v": 2, "categories": [{"id":"c<ts>","name":"..."}], "items": [...] }
 * item: { "id":ts, "text":..., "ts":ts, "cat":"<id>"|"", "manual":bool, "pending":true（仅待分类时写） }
 *
 * v1 遗留格式（首字符是 '['）：纯 item 数组，读入时全部挂 pending，下次落盘即升级 v2。
 *
 * 设计要点：
 * - 预置分类（ClipClassify.builtins）不落盘、不可改名/删除；自定义分类落盘。
 * - manual=true 的条目自动分类永不覆盖。
 * - pending=true 的条目由 [classifyPending] 做一次自动分类。
 * - 原子写（先写 .tmp 再 rename）防落盘一半断电。
 */
class ClipStore(private val file: File) {

  /** 自定义分类。[id] 以 "c" 开头，与预置 id 不冲突。预置分类见 [BUILTIN]。 */
  data class Category(val id: String, val name: String, val builtin: Boolean = false)

  /**
   * 一条剪贴记录。时间显示用 `ts`（复制时间）。
   * [categoryId] = 预置分类 key / "c…" 自定义 id / ""（未分类）。
   * [manual]=true：用户亲手定的类，自动分类永不改它。
   * [pending]=true：待自动分类；[classifyPending] 后清除。
   */
  data class Item(
    val id: Long,
    val text: String,
    val ts: Long,
    val categoryId: String = UNCAT,
    val manual: Boolean = false,
    val pending: Boolean = false,
  )

  /** 改名/新建结果：ok 时 [category] 带上（新建=新分类；改名=改后的分类）。 */
  data class NameResult(val ok: Boolean, val msg: String, val category: Category? = null)

  /**
   * Newest first: add inserts at index 0 and drops entries from the tail once the size passes
   * MAX_ITEMS.
   */
  private val items = mutableListOf<Item>()
  /** 自定义分类（顺序即显示顺序；预置分类见 [BUILTIN]，排在它们后面）。 */
  private val custom = mutableListOf<Category>()

  /**
   * Runs before any other method can be called; a missing or empty file leaves both lists empty.
   */
  init {
    load()
  }

  /** 重新从磁盘读入。 */
  @Synchronized fun reload() = load()

  private fun load() {
    // Clearing first makes reload replace the state rather than merge with it. If parsing throws
    // partway through, whatever was read before the failure stays in the lists.
    items.clear(); custom.clear()
    if (!file.isFile) return
    try {
      val s = file.readText().trim()
      if (s.isEmpty()) return
      // Only the first non-blank character decides between the bare-array format and the object
      // format.
      if (s.startsWith("[")) {
        // v1 遗留：纯 item 数组
        loadLegacyArray(JSONArray(s))
        return
      }
      val o = JSONObject(s)
      o.optJSONArray("categories")?.let { a ->
        for (i in 0 until a.length()) {
          val c = a.getJSONObject(i)
          val id = c.optString("id"); val name = c.optString("name").trim()
          // Entries whose id lacks the "c" prefix, or whose name is blank after trimming, are
          // skipped.
          if (id.startsWith("c") && name.isNotEmpty()) custom.add(Category(id, name))
        }
      }
      // Categories are read before items because readItem calls knownCategory, which consults
      // custom; an item pointing to an unlisted id falls back to UNCAT.
      val arr = o.optJSONArray("items") ?: JSONArray()
      // An item missing id, text or ts makes readItem throw. The catch then ends the loop, so
      // later items are lost and earlier ones are kept.
      for (i in 0 until arr.length()) items.add(readItem(arr.getJSONObject(i), false))
    } catch (e: Throwable) {
      // 读取失败就忽略
    }
  }

  private fun loadLegacyArray(a: JSONArray) {
    for (i in 0 until a.length()) items.add(readItem(a.getJSONObject(i), true))
  }

  /** [legacy]：旧数组项一律挂 pending（manual 的除外），等自动分类。 */
  private fun readItem(o: JSONObject, legacy: Boolean): Item {
    val cat = if (o.has("cat")) o.optString("cat") else UNCAT
    // An object-format item with no "cat" key is treated like a legacy one. Manual items never
    // come out pending; for example, a legacy entry with manual=true loads with pending=false.
    val pending = if (legacy) true else if (o.has("cat")) o.optBoolean("pending", false) else true
    return Item(o.getLong("id"), o.getString("text"), o.getLong("ts"),
                if (knownCategory(cat)) cat else UNCAT,
                manual = o.optBoolean("manual", false), pending = pending && !o.optBoolean("manual", false))
  }

  private fun save() {
    val cats = JSONArray()
    for (c in custom) cats.put(JSONObject().put("id", c.id).put("name", c.name))
    val arr = JSONArray()
    for (item in items) {
      val o = JSONObject().put("id", item.id).put("text", item.text).put("ts", item.ts)
          .put("cat", item.categoryId).put("manual", item.manual)
      if (item.pending) o.put("pending", true)
      arr.put(o)
    }
    // The full state is serialised each time, so disk always mirrors both in-memory lists
    // together.
    val s = JSONObject().put("v", 2).put("categories", cats).put("items", arr).toString()
    // The temporary file sits in the same directory so that the rename stays on one filesystem.
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeText(s)
    tmp.renameTo(file) // 同目录 rename 原子
  }

  @Synchronized fun list(): List<Item> = items.toList()
  @Synchronized fun list(filter: String): List<Item> = when (filter) {
    FILTER_ALL -> items.toList()
    UNCAT      -> items.filter { it.categoryId == UNCAT }
    else       -> items.filter { it.categoryId == filter }
  }

  /** 全部分类：预置在前、自定义在后（按创建顺序）。 */
  @Synchronized fun categories(): List<Category> = BUILTIN + custom.toList()
  /** 只有自定义分类。 */
  @Synchronized fun customCategories(): List<Category> = custom.toList()

  /**
   * Any id that is neither builtin nor custom, such as a deleted category, shows the same name as
   * UNCAT.
   */
  @Synchronized fun categoryName(id: String): String = when (id) {
    UNCAT -> "未分类"
    else  -> ClipClassify.builtinName(id) ?: custom.firstOrNull { it.id == id }?.name ?: "未分类"
  }

  /** UNCAT、预置分类 key 恒真；否则查自定义分类。 */
  @Synchronized fun knownCategory(id: String): Boolean =
    id == UNCAT || ClipClassify.isBuiltin(id) || custom.any { it.id == id }

  /**
   * 新入一条，返回是否新增成功。已存在则置顶并清 pending；
   * 全空白丢弃；超长截断；同毫秒连续复制 id 顺延不相撞。
   *
   * [autoClassify]=false：新条一律入"未分类"，不走关键词分类。
   * 已存在条目置顶时：保留原 id 和 manual；manual 的保留原分类，否则按 [autoClassify] 重新定类。
   */
  @Synchronized fun add(textIn: String, now: Long = System.currentTimeMillis(), autoClassify: Boolean = true): Boolean {
    // Truncation happens before the blank check and the duplicate check. Two texts that differ
    // only beyond MAX_CHARS therefore count as the same entry.
    val t = textIn.take(MAX_CHARS)
    if (t.isBlank()) return false
    val existing = items.firstOrNull { it.text == t }
    items.removeAll { it.text == t }
    // A re-added text keeps its old id while ts moves to now. A new text that collides steps
    // upward: with now=1000 and ids 1000 and 1001 taken, it gets id 1002.
    var id = existing?.id ?: now
    if (existing == null) while (items.any { it.id == id }) id += 1
    val manual = existing?.manual ?: false
    val cat = when {
      // Only manual items keep their category when moved to the top; other repeats are classified
      // again.
      existing?.manual == true -> existing.categoryId   // 精分过的：置顶带回它原来的类
      autoClassify              -> ClipClassify.classify(t)  // 按正文自动分类
      else                      -> UNCAT                 // 未分类
    }
    items.add(0, Item(id, t, now, cat, manual, pending = false)) // 新条不挂 pending
    // Drops the oldest entries from the end.
    while (items.size > MAX_ITEMS) items.removeAt(items.size - 1)
    save()
    return true
  }

  /**
   * 自动分类：把 pending 条按正文重分类一次、清 pending。
   * 手动精分过的条目（manual=true）跳过。
   * 返回受影响条数。
   */
  @Synchronized fun classifyPending(): Int {
    var n = 0
    for (i in items.indices) {
      val item = items[i]
      // Manual items are left untouched even if pending were set on them.
      if (item.pending && !item.manual) {
        items[i] = item.copy(categoryId = ClipClassify.classify(item.text), pending = false)
        n++
      }
    }
    if (n > 0) save()
    return n
  }

  /** 移动分类（精分过：标 manual + 清 pending）。目标不存在/条不存在返回 false；已在目标类直接返回 true。 */
  @Synchronized fun setCategory(id: Long, categoryId: String): Boolean {
    if (!knownCategory(categoryId)) return false
    val idx = items.indexOfFirst { it.id == id }
    if (idx < 0) return false
    // This returns early only when nothing would change. A matching category that is not yet
    // manual is still rewritten and saved.
    if (items[idx].categoryId == categoryId && items[idx].manual && !items[idx].pending) return true
    items[idx] = items[idx].copy(categoryId = categoryId, manual = true, pending = false)
    save()
    return true
  }

  /** 新建自定义分类。名字校验（长度/保留名/重名）同 [renameCategory]。 */
  @Synchronized fun addCategory(nameIn: String, now: Long = System.currentTimeMillis()): NameResult {
    val name = normalizeName(nameIn) ?: return NameResult(false, nameError(nameIn))
    if (custom.size >= MAX_CUSTOM) return NameResult(false, "分类已满（最多 $MAX_CUSTOM 个）")
    var ts = now; var id = "c$ts"
    // ts 顺延，直到新 id 不撞已有分类、ts 不撞已有条目 id
    while (custom.any { it.id == id } || items.any { it.id == ts }) { ts += 1; id = "c$ts" }
    val cat = Category(id, name)
    custom.add(cat)
    save()
    return NameResult(true, "", cat)
  }

  /** 改名自定义分类。预置不可改；同名（规范化后）不可。 */
  @Synchronized fun renameCategory(id: String, nameIn: String): NameResult {
    val idx = custom.indexOfFirst { it.id == id }
    if (idx < 0) return NameResult(false, "没有这个分类")
    // Passing ignoreId lets a category keep its own current name without hitting the duplicate
    // check.
    val name = normalizeName(nameIn, ignoreId = id) ?: return NameResult(false, nameError(nameIn, ignoreId = id))
    custom[idx] = custom[idx].copy(name = name)
    save()
    return NameResult(true, "", custom[idx])
  }

  /** 删除自定义分类。预置不可删；该类下的条目归未分类（标 manual、清 pending）。 */
  @Synchronized fun deleteCategory(id: String): Boolean {
    if (custom.none { it.id == id }) return false
    custom.removeAll { it.id == id }
    for (i in items.indices) {
      val item = items[i]
      // Items that were in the deleted category become manual so that classifyPending will skip
      // them.
      if (item.categoryId == id) items[i] = item.copy(categoryId = UNCAT, manual = true, pending = false)
    }
    save()
    return true
  }

  /** 批量删除。返回删除条数。 */
  @Synchronized fun delete(ids: Set<Long>): Int {
    val before = items.size
    items.removeAll { it.id in ids }
    // Saves even when no id matched; the return value is the number actually removed.
    save()
    return before - items.size
  }

  /** 清空全部记录（分类保留）。 */
  @Synchronized fun clear() {
    items.clear()
    save()
  }

  // ---- 名字校验 ----

  /** 规范化（去两端空、压内部空白）+校验通过→返回名字；不可用→null。 */
  private fun normalizeName(nameIn: String, ignoreId: String? = null): String? {
    // Example: "  A \t b " becomes "A b". The length limit counts UTF-16 chars.
    val t = nameIn.trim().replace(Regex("\\s+"), " ")
    if (t.isEmpty() || t.length > MAX_NAME) return null
    if (t in ClipClassify.reservedNames) return null
    if (custom.any { it.name == t && it.id != ignoreId }) return null
    return t
  }

  /** 给用户看的拒绝原因。 */
  private fun nameError(nameIn: String, ignoreId: String? = null): String {
    // Repeats the checks in normalizeName in the same order, so the message names the first rule
    // that failed.
    val t = nameIn.trim().replace(Regex("\\s+"), " ")
    return when {
      t.isEmpty() -> "名称不能为空"
      t.length > MAX_NAME -> "名称太长（最多 $MAX_NAME 个字）"
      t in ClipClassify.reservedNames -> "不能用这个名字"
      custom.any { it.name == t && it.id != ignoreId } -> "已有同名分类"
      else -> "名称不能用"
    }
  }

  companion object {
    const val MAX_ITEMS = 300
    const val MAX_CUSTOM = 20
    const val MAX_CHARS = 20_000
    const val MAX_NAME = 16
    /** "全部"筛选的哨兵。 */
    const val FILTER_ALL = "*"
    /** 未分类条目的分类 id。 */
    const val UNCAT = ""
    /** 预置分类（不落盘，不可改名/删除）。 */
    val BUILTIN: List<Category> =
      ClipClassify.builtins.map { Category(it.id, it.name, builtin = true) }
  }
}
