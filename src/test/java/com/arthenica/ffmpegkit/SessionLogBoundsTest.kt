/*
 * Checks that SessionLogBounds.trimLogs caps both the entry count and the total characters. It
 * drops the oldest entries first, cuts a lone oversized message down to its tail, and returns
 * whether it changed anything.
 */
package com.arthenica.ffmpegkit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionLogBoundsTest {
  /**
   * Message i is the letter 'a' + i % 26 repeated size times, so a surviving message's letter
   * shows which entry it was.
   */
  private fun logs(vararg sizes: Int) = sizes.mapIndexed { i, size -> Log(1, Level.AV_LOG_INFO, ('a' + i % 26).toString().repeat(size)) }.toMutableList()

  @Test
  fun sessionLogsAreBoundedByEntriesAndCharacters() {
    val many = logs(*IntArray(5000) { 1 })
    assertTrue(SessionLogBounds.trimLogs(many))
    assertEquals(SessionLogBounds.MAX_ENTRIES, many.size)
    // The first kept entry has index 904 (904 % 26 gives its letter), so the oldest 904 entries
    // went and MAX_ENTRIES is 5000 − 904 = 4096.
    assertEquals(('a' + 904 % 26).toString(), many.first().message)
    val large = logs(100_000, 40_000, 20_000)
    assertTrue(SessionLogBounds.trimLogs(large))
    assertEquals(listOf(40_000, 20_000), large.map { it.message.length })
    val oversized = logs(131_080)
    assertTrue(SessionLogBounds.trimLogs(oversized))
    assertEquals(SessionLogBounds.MAX_CHARACTERS, oversized.single().message.length)
    // The message is MAX_CHARACTERS + 10 chars long. Keeping the last MAX_CHARACTERS would begin
    // on the low half of the emoji's surrogate pair, so the test expects that half dropped as
    // well.
    val pair = mutableListOf(Log(1, Level.AV_LOG_INFO, "x".repeat(9) + "\uD83D\uDE00" + "y".repeat(SessionLogBounds.MAX_CHARACTERS - 1)))
    SessionLogBounds.trimLogs(pair)
    assertEquals("y".repeat(SessionLogBounds.MAX_CHARACTERS - 1), pair.single().message)
    val small = logs(10, 10)
    // Twenty characters in two entries breaks neither limit, so trimLogs reports that nothing
    // changed.
    assertFalse(SessionLogBounds.trimLogs(small))
    assertEquals(2, small.size)
  }
}
