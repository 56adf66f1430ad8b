/*
 * Checks PhraseStore over a temporary file: saving from a selection or from history, newest-first
 * listing, lookup, deletion and the refusal of blank input.
 */
package com.calvarel.shuru

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PhraseStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun store() = PhraseStore(File(tmp.root, PhraseStore.FILE_NAME))

    @Test fun savesSelectionsAndHistoryAndDeletes() {
        val s = store()
        // Start 8 and end 3 are given in reverse order, yet the stored text is lo wo, the slice
        // from 3 to 8.
        assertTrue(s.addSelection("hello world", 8, 3, now = 1000))
        // Surrounding spaces are trimmed, and the repeated timestamp makes the id step up to 1001.
        assertTrue(s.addFromHistory(" 常用语 ", now = 1000))
        assertTrue(s.addFromHistory("第三条", now = 2000))
        assertEquals(listOf("第三条", "常用语", "lo wo"), s.list().map { it.text })
        assertEquals(listOf(PhraseStore.SOURCE_HISTORY, PhraseStore.SOURCE_HISTORY, PhraseStore.SOURCE_CLIP), s.list().map { it.source })
        assertEquals(1001L, s.list()[1].id)
        assertTrue(s.contains("lo wo"))

        assertTrue(s.deleteText("第三条"))
        assertEquals(1, s.delete(setOf(1000L)))
        assertEquals(listOf("常用语"), store().list().map { it.text })
        s.clear()
        assertEquals(emptyList<PhraseStore.Phrase>(), store().list())
    }

    @Test fun blankPhrasesAreRefused() {
        val s = store()
        assertFalse(s.addFromHistory("   "))
        // Range 5 to 6 holds only the space, so nothing is left after trimming.
        assertFalse(s.addSelection("hello world", 5, 6))
        assertFalse(s.addSelection("hello", 2, 2))
        assertFalse(s.deleteText("missing"))
        assertFalse(s.contains(" "))
        assertEquals(0, s.list().size)
    }
}
