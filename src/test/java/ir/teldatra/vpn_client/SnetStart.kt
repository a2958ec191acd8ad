/*
 * Runs the app under Robolectric as a scripted session. The file named by the snet.script property
 * is read line by line, and blank lines and lines starting with # are skipped. Each other line is
 * turned by step into one action on Host. After the launch and after every line, report prints and
 * drains what the app sent, so the output reads as the command, an optional result after =, then
 * the sent lines after <. A step that throws is printed as a failed result and the script goes on.
 */
package ir.teldatra.vpn_client

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric from the script named by -Dsnet.script, one line at a
 * time, printing each result and then what the app sent. See README.md for the lines.
 */
@RunWith(RobolectricTestRunner::class)
class SnetStart {
    @Test
    fun run() {
        // Fails before the app is launched when the property is missing.
        val script = File(System.getProperty("snet.script") ?: error("-Dsnet.script=<file> is needed"))
        val host = Host()
        host.launch()
        println("> start")
        report(host)
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val result = try {
                step(host, line)
            } catch (e: Exception) {
                "failed: $e"
            }
            // Steps that only act return null and print no result line.
            if (result != null) println("  = $result")
            report(host)
        }
    }

    private fun report(host: Host) {
        host.takeSent().forEach { println("  < $it") }
    }

    private fun step(host: Host, line: String): String? {
        // The first word picks the step; rest is everything after the first space, trimmed, or
        // empty when the line has no space.
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        return when (word) {
            "call" -> {
                // call [channel] method [json]
                var (first, tail) = split(rest)
                // A first word with a slash names the channel; otherwise the channel is
                // snet/system and that word is the method, so "call networkIdentity" and "call
                // snet/system networkIdentity" do the same.
                val channel = if ('/' in first) first else "snet/system"
                if ('/' in first) split(tail).let { first = it.first; tail = it.second }
                host.call(channel, first, Host.parse(tail)).toString()
            }
            "intent" -> {
                // intent activity|service|receiver Class|- action|- [json extras]
                val (target, a) = split(rest)
                val (cls, b) = split(a)
                val (action, extras) = split(b)
                // A - stands for no action, and in the next line for no class.
                val intent = Intent(action.takeIf { it != "-" })
                // An explicit class is set here, but for an activity target it is replaced by
                // MainActivity below.
                if (cls != "-") intent.setClassName(host.app, cls)
                Host.putExtras(intent, extras)
                when (target) {
                    "activity" -> {
                        intent.setClass(host.app, MainActivity::class.java)
                        // Before any main activity exists, the intent launches it. Afterwards it
                        // is started from the application context, which needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (host.main == null) host.launch(intent) else host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    "service" -> host.app.startService(intent)
                    else -> host.broadcast(intent)
                }
                null
            }
            "app" -> split(rest).let { host.installApp(it.first, it.second); null }
            "net" -> host.net(rest).let { null }
            "consent" -> host.consent(rest == "granted").let { null }
            "traffic" -> split(rest).let { host.traffic(it.first.toLong(), it.second.toLong()); null }
            "push" -> {
                // push device-path host-file
                val (target, source) = split(rest)
                // Creates the parent folders, then copies the host file whole into memory and out
                // to the device path.
                File(target).apply { parentFile?.mkdirs() }.writeBytes(File(source).readBytes())
                null
            }
            "jobs" -> "ran ${host.runJobs()}"
            "wait" -> host.waitMs(rest.toLong()).let { null }
            "tile" -> host.tile(click = rest == "click")
            "finish" -> host.finishActivity().let { null }
            "vpn" -> host.vpn(alwaysOn = rest.startsWith("always-on"), lockdown = rest.endsWith("lockdown")).let { null }
            "lang" -> host.lang(rest).let { null }
            "installer" -> split(rest).let { host.installer(it.first, it.second.ifEmpty { null }); null }
            "protect" -> {
                // protect PATH [nofd]; a relative PATH is in the app's files folder
                val (path, flag) = split(rest)
                // A relative path x resolves to filesDir/x. flag is empty unless a second word
                // follows, so only nofd stops the descriptor from being passed.
                val full = if (path.startsWith("/")) path else File(host.app.filesDir, path).path
                "reply ${host.protect(full, passFd = flag != "nofd")}"
            }
            else -> "unknown line"
        }
    }

    /**
     * Splits at the first space: "a b c" gives a and "b c", and text without a space gives itself
     * and an empty string.
     */
    private fun split(text: String): Pair<String, String> =
        text.substringBefore(' ') to text.substringAfter(' ', "").trim()
}
