// Stand-in for the phone's Bluetooth radio and the devices advertising around it, which can't be
// had under Robolectric. It takes one advertisement a line of text:
//     address,rssi[,name[,company id,payload]]      the company id and payload in hex
// builds its advertising bytes (AD structures), lets Android's ScanRecord parse them and hands the
// ScanResult to every callback that the app registered with the LE scanner.
package stubs

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HexFormat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Radio {

    fun advertise(line: String) {
        val field = line.split(",").map { it.trim() }
        val bytes = ByteArrayOutputStream()
        fun structure(type: Int, data: ByteArray) {
            bytes.write(data.size + 1); bytes.write(type); bytes.write(data)
        }
        structure(0x01, byteArrayOf(0x06))                     // flags: LE only, general discoverable
        field.getOrNull(2)?.takeIf { it.isNotEmpty() }?.let { structure(0x09, it.toByteArray()) }   // complete local name
        if (field.size > 4) {                                  // manufacturer data, company id little-endian first
            val company = field[3].toInt(16)
            structure(0xFF, byteArrayOf(company.toByte(), (company shr 8).toByte()) + HexFormat.of().parseHex(field[4]))
        }
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        val result = ScanResult(adapter.getRemoteDevice(field[0]), ScanRecord.parseFromBytes(bytes.toByteArray()),
            field[1].toInt(), SystemClock.elapsedRealtimeNanos())
        for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    /** Plays a file of such lines, one advertisement each; blank lines and lines starting with # are skipped. */
    fun play(file: File) =
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::advertise)
}
