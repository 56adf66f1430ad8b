/*
 * Exercises ClipStore over a clips.json file in a temporary folder: history order and filtering,
 * reading the older bare-array format, custom categories, filing by hand, deletion and refusal of
 * bad input. A fresh store() over the same file is compared after each change, which checks that
 * the state was written to disk and not only held in memory.
 */
package com.calvarel.shuru

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ClipStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val file get() = File(tmp.root, "clips.json")
    private fun store() = ClipStore(file)

    @Test fun historyIsNewestFirstByCategoryAndReadBack() {
        val s = store()
        assertTrue(s.add("https://example.com", now = 1000))
        assertTrue(s.add("13812345678", now = 1000))
        assertTrue(s.add("今天晚上一起吃饭吗", now = 3000))
        // Two adds at now=1000 get ids 1000 and 1001, so a colliding id is expected to step up by
        // one. list() is newest first, so dropping the 3000 entry leaves [1001, 1000].
        assertEquals(listOf(1001L, 1000L), s.list().drop(1).map { it.id })
        assertEquals(listOf("https://example.com"), s.list(ClipClassify.LINK).map { it.text })
        assertEquals(listOf("13812345678"), s.list(ClipClassify.PHONE).map { it.text })
        assertEquals(listOf("今天晚上一起吃饭吗"), s.list(ClipStore.UNCAT).map { it.text })

        // Adding a text that is already stored moves it to the front with the new timestamp but
        // keeps its id 1000, rather than adding a second copy.
        assertTrue(s.add("https://example.com", now = 4000))
        assertEquals(listOf("https://example.com", "今天晚上一起吃饭吗", "13812345678"), s.list(ClipStore.FILTER_ALL).map { it.text })
        assertEquals(ClipStore.Item(1000, "https://example.com", 4000, ClipClassify.LINK), s.list()[0])
        assertEquals(s.list(), store().list())
    }

    @Test fun legacyArrayIsClassifiedOnceAndWrittenAsV2() {
        file.writeText("""[{"id":1,"text":"https://example.com","ts":1},
            {"id":2,"text":"13812345678","ts":2,"cat":"","manual":true}]""")
        val s = store()
        // The first entry has no cat field, so it is pending. The second has an empty cat and
        // manual:true, so it is not pending.
        assertEquals(listOf(true, false), s.list().map { it.pending })
        // Only the one pending entry is classified. The file is then saved as an object with v=2,
        // so reopening it leaves nothing to classify.
        assertEquals(1, s.classifyPending())
        assertEquals(listOf(ClipClassify.LINK, ClipStore.UNCAT), s.list().map { it.categoryId })
        assertEquals(2, JSONObject(file.readText()).getInt("v"))
        assertEquals(s.list(), store().list())
        assertEquals(0, store().classifyPending())
    }

    @Test fun customCategoriesAddRenameDelete() {
        val s = store()
        s.add("会议纪要", now = 1000)
        // The name is trimmed and the inner run of spaces collapses to one space. With now=1000
        // the expected id is c1001.
        val work = s.addCategory(" 工作  资料 ", now = 1000).category!!
        assertEquals(Pair("c1001", "工作 资料"), Pair(work.id, work.name))
        assertEquals(ClipStore.BUILTIN + work, s.categories())
        assertTrue(s.setCategory(1000, work.id))

        assertEquals("工作", s.renameCategory(work.id, "工作").category!!.name)
        assertEquals("工作", store().categoryName(work.id))
        assertEquals("链接", s.categoryName(ClipClassify.LINK))

        assertTrue(s.deleteCategory(work.id))
        assertEquals(ClipStore.BUILTIN, store().categories())
        // Deleting a category sends its clips back to uncategorised but keeps manual=true. After
        // that, categoryName of the deleted id answers 未分类.
        assertEquals(listOf("会议纪要" to true), store().list(ClipStore.UNCAT).map { it.text to it.manual })
        assertEquals("未分类", s.categoryName(work.id))
    }

    @Test fun clipFiledByHandStaysThere() {
        file.writeText("""[{"id":1,"text":"https://example.com","ts":1}]""")
        val s = store()
        val mine = s.addCategory("收藏").category!!.id
        assertTrue(s.setCategory(1, mine))
        // The repeated text only refreshes its timestamp to 5. It must not be reclassified,
        // because the category set by hand marks it manual.
        s.add("https://example.com", now = 5)
        assertEquals(0, s.classifyPending())
        assertEquals(ClipStore.Item(1, "https://example.com", 5, mine, manual = true), store().list().single())
    }

    @Test fun deleteAndClearKeepCategories() {
        val s = store()
        s.add("一", now = 1); s.add("二", now = 2); s.add("三", now = 3)
        val cat = s.addCategory("工作").category!!
        // Ids 1 and 3 exist and 99 does not, so the count is 2.
        assertEquals(2, s.delete(setOf(1L, 3L, 99L)))
        assertEquals(listOf("二"), store().list().map { it.text })
        s.clear()
        assertEquals(0, store().list().size)
        assertEquals(listOf(cat), store().customCategories())
    }

    @Test fun badInputIsRefused() {
        val s = store()
        assertFalse(s.add(" \n\t"))
        s.add("x", now = 1)
        val taken = s.addCategory("工作").category!!
        assertEquals("名称不能为空", s.addCategory("   ").msg)
        assertEquals("名称太长（最多 16 个字）", s.addCategory("一".repeat(17)).msg)
        for (name in listOf("全部", "未分类", "管理", "验证码")) assertEquals(name, "不能用这个名字", s.addCategory(name).msg)
        assertEquals("已有同名分类", s.addCategory(" 工作").msg)
        val other = s.addCategory("生活").category!!
        assertEquals("已有同名分类", s.renameCategory(other.id, "工作").msg)
        assertEquals("没有这个分类", s.renameCategory(ClipClassify.LINK, "网址").msg)
        assertFalse(s.deleteCategory(ClipClassify.LINK))
        // 工作 and 生活 already exist, so 18 more reach the limit of 20.
        repeat(18) { assertTrue(s.addCategory("分类$it").ok) }
        assertEquals("分类已满（最多 20 个）", s.addCategory("第二十一").msg)
        // setCategory fails for an unknown category and for an unknown clip, so clip 1 stays
        // uncategorised.
        assertFalse(s.setCategory(1, "c404"))
        assertFalse(s.setCategory(404, taken.id))
        assertEquals(ClipStore.UNCAT, s.list().single().categoryId)
    }
}
