/*
 * Scans for BLE advertisements, shows a live signal reading for one target iBeacon, and records
 * timed signal-strength captures that can be exported as CSV. The scan callback fills a shared hit
 * list for the target UUID and a per-address map of every advertiser heard. A 250 ms loop in the
 * composable moves each capture from armed to capturing to finished. When a capture finishes, the
 * loop reduces the hits inside its window to summary statistics and prepends a Capture. A
 * diagnostics card lists whichever of Bluetooth, location, permissions or packet flow is missing.
 */
package be.dornetix.survey

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * iBeacon UUID of the target beacon. It is compared case-insensitively against each parsed
 * advertisement.
 */
private const val AMAZFIT = "8c5396e2-d6a3-4bdb-826d-3aa518021ead"
/**
 * Also sets how long hits are retained: the callback keeps windowMs plus 5 s, so 25 s.
 */
private const val windowMs  = 20_000L   // length of one capture
private const val countdown = 15_000L   // time to stow the phone before a capture starts

/**
 * RSSI survey tool: shows the live RSSI of the Dornetix iBeacon and records
 * timed captures of it (arm, stow the phone, then 20s of scanning). Each
 * capture lists median, mean, sd, min, max and packet rate; a capture with
 * zero packets is recorded as such rather than left out.
 */
class MainActivity : ComponentActivity() {

    /**
     * Guarded by synchronized(hits): the scan callback appends and prunes it, and the composable
     * reads snapshots of it.
     */
    private val hits = ArrayList<Hit>()
    private val seen = mutableStateMapOf<String, Seen>()   // every advertiser heard, keyed by address
    /**
     * Running total of all advertisements received, from any device. It drives the "packets seen"
     * line and the health check.
     */
    private var packets by mutableStateOf(0)
    private var scanning by mutableStateOf(false)
    private var granted by mutableStateOf(false)
    /**
     * Null while scanning is fine. Otherwise it holds the onScanFailed code, or -1 when no LE
     * scanner could be obtained.
     */
    private var scanFail by mutableStateOf<Int?>(null)

    /**
     * Lazy, so the system service is looked up on the first buzz, once the activity is attached,
     * not during construction.
     */
    private val vibrator: Vibrator by lazy {
        val vm = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vm.defaultVibrator
    }
    /**
     * Timings alternate off and on, starting with off, so a leading 0 makes the first pulse start
     * at once. For example, (0, 120, 120, 120) gives two 120 ms pulses.
     */
    private fun buzz(vararg ms: Long) {
        // repeat index -1: play the pattern once
        vibrator.vibrate(VibrationEffect.createWaveform(ms, -1))
    }

    // Keeps the screen on while something is being measured, so the phone
    // does not sleep in the middle of a capture.
    private fun keepAwake(on: Boolean) = runOnUiThread {
        // Runs through runOnUiThread, so the window flag is changed on the UI thread whoever calls
        // it.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Re-queried on each access. It is null when the device has no Bluetooth adapter or the
     * adapter provides no LE scanner.
     */
    private val scanner: BluetoothLeScanner?
        get() = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, r: ScanResult) {
            // elapsedRealtime keeps hit times on the same monotonic clock as armedUntil and
            // capturingUntil in Screen.
            val now = SystemClock.elapsedRealtime()
            val beacon = parseIBeacon(r.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID))
            val addr = r.device.address
            val name = r.scanRecord?.deviceName

            // Keyed by address, so each new packet replaces the device's previous entry. The list
            // therefore shows only the latest RSSI per device.
            seen[addr] = Seen(addr, name, r.rssi, beacon, now)
            packets++

            if (beacon != null && beacon.uuid.equals(AMAZFIT, ignoreCase = true)) {
                // Appending and pruning happen under the same lock the composable uses, so a
                // snapshot never sees a half-pruned list.
                synchronized(hits) {
                    hits.add(Hit(now, r.rssi))
                    // Keeps 5 s more than one capture window. A capture is evaluated up to about
                    // 250 ms after it ends, and its 20 s window still falls inside the 25 s kept.
                    val cutoff = now - windowMs - 5000
                    hits.removeAll { it.atMs < cutoff }
                }
            }
        }
        // Clearing scanning lets a later start() or the Rescan button try again, since start()
        // returns early while scanning is true.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            scanFail = errorCode
        }
    }

    /**
     * All three are requested together. permsOk accepts either location grant, so approximate
     * location alone is enough.
     */
    private val needed = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * True only with the scan permission plus at least one of fine or coarse location.
     */
    private fun permsOk() =
        has(Manifest.permission.BLUETOOTH_SCAN) &&
        (has(Manifest.permission.ACCESS_FINE_LOCATION) ||
         has(Manifest.permission.ACCESS_COARSE_LOCATION))

    private fun locationOn(): Boolean {
        val lm = getSystemService(LOCATION_SERVICE) as android.location.LocationManager
        return lm.isLocationEnabled
    }
    /**
     * False when the device has no adapter as well as when Bluetooth is switched off.
     */
    private fun btOn(): Boolean {
        val a = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return a != null && a.isEnabled
    }

    /**
     * Registered as a field initializer, because the result launcher must be created before the
     * activity is started. After any answer it re-checks and starts scanning if the needed set is
     * now held.
     */
    private val ask = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = permsOk()
        if (granted) start()
    }

    // Low-latency scan, every match reported, report delay 0 so every packet is seen.
    private fun start() {
        // Guards against a second startScan with the same callback while one is already running.
        if (scanning) return
        val s = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()
        // Clears any earlier failure code so the diagnostics card reflects only this attempt.
        scanFail = null
        val sc = scanner
        if (sc == null) { scanFail = -1; return }   // no LE scanner available
        // A null filter reports every advertiser. The "everything else" list depends on that, not
        // only the Dornetix beacon.
        sc.startScan(null, s, callback)
        // Set only after startScan returns. An asynchronous failure later flips it back in
        // onScanFailed.
        scanning = true
    }

    private fun stop() {
        if (scanning) {
            // stopScan must receive the same callback object that was passed to startScan, which
            // is why callback is a single field.
            scanner?.stopScan(callback)
            scanning = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before composition so the first frame already knows whether to show the full
        // screen.
        granted = permsOk()
        setContent {
            MaterialTheme {
                Screen()
            }
        }
        // Either scans at once or asks for permissions; the ask callback then starts the scan.
        if (granted) start() else ask.launch(needed)
    }

    /**
     * Stops the scan before teardown so the callback is not kept registered after the activity is
     * gone.
     */
    override fun onDestroy() { stop(); super.onDestroy() }

    @Composable
    private fun Screen() {
        // Newest capture first: finished captures are inserted at index 0.
        val captures = remember { mutableStateListOf<Capture>() }
        var label by remember { mutableStateOf("") }

        // Two phases after a press:
        //   armed      — 15s to stow the phone. Nothing is measuring.
        //   capturing  — 20s during which the hits are recorded.
        var armedUntil by remember { mutableStateOf(0L) }
        // 0 means no capture is running, the same convention as armedUntil.
        var capturingUntil by remember { mutableStateOf(0L) }
        // Incremented on every loop pass only so that composition reads a changing value and
        // recomposes about four times a second.
        var tick by remember { mutableStateOf(0) }

        // Keyed on Unit, so one loop runs for the life of the composition. It is the only place
        // that moves armed to capturing and capturing to finished.
        LaunchedEffect(Unit) {
            while (true) {
                kotlinx.coroutines.delay(250)
                val now = SystemClock.elapsedRealtime()
                if (armedUntil != 0L && now >= armedUntil) {
                    armedUntil = 0L
                    // The window is measured from the moment the arm phase is seen to end. It may
                    // start up to 250 ms after armedUntil.
                    capturingUntil = now + windowMs
                    buzz(0, 250)                    // one long = it is recording
                }
                if (capturingUntil != 0L && now >= capturingUntil) {
                    // The window is rebuilt from capturingUntil, not from now, so it covers
                    // exactly 20 s even if this pass runs late.
                    val lo = capturingUntil - windowMs
                    val hi = capturingUntil
                    // The bounds are inclusive, so a hit stamped exactly at lo or hi counts.
                    val w = synchronized(hits) { hits.filter { it.atMs in lo..hi }.map { it.rssi } }
                    capturingUntil = 0L
                    // Releases the screen-on flag set by the Arm button, once the capture is over.
                    keepAwake(false)
                    buzz(0, 120, 120, 120)          // done — two short
                    if (w.isNotEmpty()) {
                        val mean = w.average()
                        // Population standard deviation, dividing by n. For example, w = [-60,
                        // -62, -64] gives mean -62, squared deviations 4, 0, 4, and sd = sqrt(8/3)
                        // ≈ 1.63.
                        val sd = sqrt(w.sumOf { (it - mean) * (it - mean) } / w.size)
                        captures.add(0, Capture(
                            label.ifBlank { "(unnamed)" }, System.currentTimeMillis(),
                            w.size, median(w), mean, sd, w.min(), w.max(), w.size / 20.0))
                    } else {
                        // A silent window is still recorded. n = 0 is the marker the list and
                        // export rely on, and the zero statistics are placeholders.
                        captures.add(0, Capture(
                            label.ifBlank { "(unnamed)" }, System.currentTimeMillis(),
                            0, 0, 0.0, 0.0, 0, 0, 0.0))
                    }
                    // Cleared after each capture so the next one cannot silently reuse the
                    // previous seat name.
                    label = ""
                }
                tick++   // drive the countdown text
            }
        }

        // Reading tick subscribes this composition to the loop's counter, so now is refreshed on
        // every pass.
        val now = tick.let { SystemClock.elapsedRealtime() }
        val window = synchronized(hits) {
            // The live reading only considers the last 4s of Dornetix packets; an empty result means
            // "not heard".
            hits.filter { it.atMs >= now - LIVE_WINDOW_MS }.map { it.rssi }
        }
        // Both flags are recomputed from now, so the UI stops showing a phase as soon as its
        // deadline passes, even before the loop clears it.
        val capturing = capturingUntil != 0L && now < capturingUntil
        val arming = armedUntil != 0L && now < armedUntil

        Column(
            Modifier.fillMaxSize().padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text("Dornetix survey", fontWeight = FontWeight.Bold, fontSize = 22.sp)

            // Everything that decides whether a scan can work at all, each named.
            // A missing permission, a disabled adapter and disabled location
            // all produce the same empty list.
            run {
                val loc = locationOn(); val bt = btOn(); val perm = permsOk()
                // Requiring packets > 0 keeps the card visible when everything looks enabled but
                // no advertisement has arrived yet.
                val healthy = loc && bt && perm && scanning && packets > 0
                if (!healthy) ElevatedCard(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Why nothing is showing", fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.error)
                        fun mark(ok: Boolean) = if (ok) "on" else "OFF"
                        Text("bluetooth: ${mark(bt)}", fontSize = 13.sp)
                        Text("location services: ${mark(loc)}${
                            if (!loc) " — a BLE scan returns nothing without it" else ""}",
                            fontSize = 13.sp)
                        // Shows which location grant is held, since either one satisfies permsOk.
                        Text("permissions: ${
                            (if (has(Manifest.permission.BLUETOOTH_SCAN)) "scan ok" else "SCAN MISSING") +
                            ", " +
                            (if (has(Manifest.permission.ACCESS_FINE_LOCATION)) "precise location"
                             else if (has(Manifest.permission.ACCESS_COARSE_LOCATION)) "approximate location (fine)"
                             else "LOCATION MISSING")}", fontSize = 13.sp)
                        // A code of -1 here comes from start() finding no LE scanner, not from the
                        // platform callback.
                        Text("scanning: $scanning${scanFail?.let { "  (startScan failed, code $it)" } ?: ""}",
                            fontSize = 13.sp)
                        Text("advertising packets seen: $packets", fontSize = 13.sp)
                        Row {
                            if (!perm) TextButton({ ask.launch(needed) }, content = FixedTexts.grantLabel)
                            if (!loc)  TextButton({ startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }, content = FixedTexts.locationSettingsLabel)
                            if (!bt)   TextButton({ startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }, content = FixedTexts.bluetoothSettingsLabel)
                            // stop() clears scanning first, so the following start() does not
                            // return early and really restarts the scan.
                            if (perm && bt && loc) TextButton({ stop(); start() }, content = FixedTexts.rescanLabel)
                        }
                    }
                }
            }

            // Without permissions only the title and the diagnostics card are shown; everything
            // below is skipped.
            if (!granted) return@Column

            Spacer(Modifier.height(12.dp))

            // The live reading of the last 4 seconds.
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    // Empty means no target packet in the live window, so median, min and max are
                    // used only when it is non-empty.
                    val heard = window.isNotEmpty()
                    Text(
                        if (heard) "DORNETIX" else "DORNETIX — not heard",
                        fontWeight = FontWeight.Bold,
                        color = if (heard) androidx.compose.ui.graphics.Color(0xFF2E7D32)
                                else MaterialTheme.colorScheme.error,
                    )
                    Text(
                        if (heard) "${median(window)} dBm" else "—",
                        fontSize = 46.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        if (heard) "median of ${window.size} packets in the last 4s  ·  ${window.min()} to ${window.max()}"
                        else "no packets in the last 4s",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Disabled during capturing so the label attached at the end is the one entered before
            // measuring began.
            OutlinedTextField(
                value = label, onValueChange = { label = it }, singleLine = true,
                label = { Text("Which seat is it on?") }, placeholder = FixedTexts.seatPlaceholder,
                modifier = Modifier.fillMaxWidth(), enabled = !capturing,
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while arming or capturing, so a second press cannot push a running deadline
            // forward.
            Button(
                onClick = {
                    armedUntil = SystemClock.elapsedRealtime() + countdown
                    keepAwake(true)
                    buzz(0, 60, 100, 60)            // armed — two quick, pocket it now
                },
                enabled = !capturing && !arming,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(when {
                    // Remaining time is rounded to whole seconds. For example, 14,600 ms left
                    // shows "15s".
                    arming    -> "stow it now… ${((armedUntil - now) / 1000.0).roundToInt()}s"
                    capturing -> "measuring… ${((capturingUntil - now) / 1000.0).roundToInt()}s"
                    else -> "Arm — ${countdown / 1000}s to stow, then ${windowMs / 1000}s measuring"
                })
            }

            if (capturing || arming) {
                // Progress fills from 0 to 1 as the deadline nears. For example, arming with 6 s
                // left gives 1 - 6000/15000 = 0.6.
                val p = if (arming) 1f - (armedUntil - now) / countdown.toFloat()
                        else 1f - (capturingUntil - now) / windowMs.toFloat()
                LinearProgressIndicator(
                    { p }, Modifier.fillMaxWidth().padding(top = 6.dp))
                Text(
                    if (arming)
                        "Put the phone exactly where it will really be — pocket, under your leg, face-down on the cushion — and sit as she would. One buzz when it starts."
                    else "Measuring. Two short buzzes when it is done; leave it alone until then.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Captures (${captures.size})", fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { share(captures) }, enabled = captures.isNotEmpty(), content = FixedTexts.exportLabel)
            }
            for (c in captures) {
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(c.label, fontWeight = FontWeight.Bold)
                    // Uses n == 0 to pick the "not heard" line instead of showing the placeholder
                    // zeros as dBm.
                    val line = if (c.n == 0)
                        "NOT HEARD — 0 packets in ${windowMs / 1000}s"
                    else
                        "median ${c.median} dBm  ·  mean ${"%.1f".format(c.mean)}  ·  " +
                        "sd ${"%.1f".format(c.sd)}  ·  ${c.min}…${c.max}  ·  " +
                        "${c.n} pkts (${"%.1f".format(c.perSec)}/s)"
                    Text(line, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                }
                HorizontalDivider()
            }

            // The twelve loudest advertisers, so that a missing beacon can be told
            // apart from a scan that hears nothing at all.
            Spacer(Modifier.height(20.dp))
            Text("Everything else advertising (${seen.size})", fontWeight = FontWeight.Bold)
            Text(
                "Here so that \"dornetix is missing\" can be told apart from \"the phone is hearing nothing\".",
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            for (s in seen.values.sortedWith(RssiDescendingComparator()).take(12)) {
                // The safe call yields null for non-iBeacons, and String?.equals on null returns
                // false, so those rows are never marked.
                val isDornetix = s.beacon?.uuid.equals(AMAZFIT, ignoreCase = true)
                Text(
                    "${if (isDornetix) "▶ " else "  "}${s.rssi} dBm  ${s.addr}" +
                        (s.beacon?.let { "  iBeacon ${it.major}/${it.minor}" } ?: "") +
                        (s.name?.let { "  $it" } ?: ""),
                    fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                    color = if (isDornetix) androidx.compose.ui.graphics.Color(0xFF2E7D32)
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    /**
     * Builds a CSV of all captures and hands it to a share chooser as plain text; nothing is
     * written to storage.
     */
    private fun share(captures: List<Capture>) {
        // Date and time use a fixed locale, so the format does not change with the device
        // language.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
        val csv = buildString {
            append("when,label,packets,packets_per_s,median_dbm,mean_dbm,sd_db,min_dbm,max_dbm\n")
            // captures is newest-first, so reversing it writes rows in chronological order.
            for (c in captures.reversed())
                // The label is quoted, and any double quotes inside it become apostrophes so the
                // field cannot end early. Numbers use Locale.ROOT so the decimal separator is
                // always a dot and never a comma that would split a column.
                append("${fmt.format(Date(c.whenMs))},\"${c.label.replace("\"", "'")}\",")
                    .append("${c.n},${"%.2f".format(Locale.ROOT, c.perSec)},${c.median},${"%.2f".format(Locale.ROOT, c.mean)},")
                    .append("${"%.2f".format(Locale.ROOT, c.sd)},${c.min},${c.max}\n")
        }
        // createChooser lets the user pick the receiving app each time rather than reusing a
        // default.
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Dornetix RSSI survey")
                putExtra(Intent.EXTRA_TEXT, csv)
            }, "Export survey"))
    }
}
