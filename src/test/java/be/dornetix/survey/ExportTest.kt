/*
 * Runs captures through the Export button and reads the shared text back from the chooser intent,
 * checking the CSV header, row order, quoting and number formatting.
 */
package be.dornetix.survey

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Export shares the captures as CSV, oldest first. */
class ExportTest : AppTest() {

    @Test fun exportSendsTheCapturesAsCsvOldestFirst() {
        launch()
        // Worked: -60 and -62 give median -61, mean -61.00, sd 1.00, and 2 packets in 20 s give
        // 0.10/s.
        capture("the \"good\" seat", -60, -62)
        capture("doorway", -70)
        click("Export")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Dornetix RSSI survey", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val rows = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertEquals("when,label,packets,packets_per_s,median_dbm,mean_dbm,sd_db,min_dbm,max_dbm", rows[0])
        // The label's double quotes come out as single quotes inside a quoted field; the timestamp
        // is matched only by its shape.
        assertTrue(rows[1], rows[1].matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d,"the 'good' seat",2,0.10,-61,-61.00,1.00,-62,-60""")))
        assertTrue(rows[2], rows[2].endsWith(",\"doorway\",1,0.05,-70,-70.00,0.00,-70,-70"))
        // A single empty remainder means the text ends with one newline after the last row.
        assertEquals(listOf(""), rows.drop(3))
    }

    @Test @Config(qualifiers = "nl-rBE")
    fun exportWritesDecimalPointsUnderADecimalCommaLocale() {
        launch()
        capture("bench", -60, -63)
        click("Export")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val row = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()[1]
        // -61.5 rounds to -61; the decimal-comma locale still yields points, which keeps the
        // commas as field separators.
        assertTrue(row, row.endsWith(",\"bench\",2,0.10,-61,-61.50,1.50,-63,-60"))
    }
}
