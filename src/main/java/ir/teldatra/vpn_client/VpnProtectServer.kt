/*
 * Runs a filesystem-namespace UNIX socket in the app's files directory that takes socket
 * descriptors from clients and passes each to the owning VpnService's protect, so their traffic
 * bypasses the tunnel. ensure, start and stop take the lifecycle lock; start spawns one accept
 * thread per generation, and each accepted connection goes to a four-thread daemon pool running
 * handle. A generation counter, raised on every start and stop, lets a superseded accept thread
 * notice it is stale and keeps its cleanup from touching a newer thread's flags. ensure confirms
 * readiness by polling and test-connecting for up to 1500 ms, restarting once on failure.
 */
package ir.teldatra.vpn_client

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Local UNIX-domain listener.  Each connecting client supplies a socket FD
 * via SCM_RIGHTS; we call [VpnService.protect] on it so the kernel
 * exempts that socket from the VPN routing table.
 *
 * Accepts on a single dedicated thread; clients are handled on a small
 * worker pool.  There is exactly one running accept loop at a time.
 */
object VpnProtectServer {
  private const val TAG = "SnetProtect"
  const val SOCK_NAME = "snet_protect.sock"

  /**
   * Set by startLocked and cleared by stopLocked, or by the accept thread's exit while it is still
   * the current generation; listening becomes true only once the server socket exists.
   */
  private val running = AtomicBoolean(false)
  private val listening = AtomicBoolean(false)
  private val generation = AtomicInteger(0)
  @Volatile private var server: LocalServerSocket? = null
  @Volatile private var bound: LocalSocket? = null
  /**
   * Read by handle on worker threads; stop clears it, so clients served afterwards get status 1.
   */
  @Volatile private var vpn: VpnService? = null
  @Volatile private var thread: Thread? = null
  private val workers =
    Executors.newFixedThreadPool(4) { r ->
      Thread(r, "snet-protect-client").apply { isDaemon = true }
    }

  /** Serialize lifecycle transitions (ensure/start/stop). */
  private val lifecycle = Any()

  fun path(context: Context): String =
    File(context.applicationContext.filesDir, SOCK_NAME).absolutePath

  /**
   * Ensure the listener exists and accepts protect requests, restarting
   * it once if it does not.
   * @return true when the socket is bound and accepting connections.
   */
  fun ensure(owner: VpnService): Boolean {
    synchronized(lifecycle) {
      vpn = owner
      val t = thread
      // A missing or dead thread, or a cleared running flag, triggers a full stop first so stale
      // sockets close and the generation moves on before the new start.
      if (t == null || !t.isAlive || !running.get()) {
        stop()
        start(owner)
      }
    }
    // Polling runs outside the lock, so other lifecycle calls are not held up for up to 1500 ms.
    if (!waitUntilAccepting(owner)) {
      Log.w(TAG, "protect listener dead; restarting")
      synchronized(lifecycle) {
        stop()
        start(owner)
      }
      return waitUntilAccepting(owner)
    }
    return true
  }

  fun start(owner: VpnService) {
    synchronized(lifecycle) { startLocked(owner) }
  }

  private fun startLocked(owner: VpnService) {
    vpn = owner
    // Start is a no-op while a live thread runs, though the owner is still replaced above.
    if (running.get() && thread?.isAlive == true) return
    val gen = generation.incrementAndGet()
    running.set(true)
    listening.set(false)
    val target = File(owner.filesDir, SOCK_NAME)
    val t =
      Thread(
        {
          // Covers a stop that landed between creating this thread and it running.
          if (generation.get() != gen) return@Thread
          var srv: LocalServerSocket? = null
          var bind: LocalSocket? = null
          try {
            // Remove a leftover socket file.
            try {
              if (target.exists()) target.delete()
            } catch (_: Exception) {
            }
            // Published before binding so closeQuiet can close it and unblock accept from another
            // thread.
            bind = LocalSocket().also { bound = it }
            bind.bind(
              LocalSocketAddress(
                target.absolutePath,
                LocalSocketAddress.Namespace.FILESYSTEM,
              ),
            )
            try {
              // Owner-only read and write on the socket file.
              target.setReadable(true, true)
              target.setWritable(true, true)
            } catch (_: Exception) {
            }
            // Wraps the already-bound descriptor instead of letting LocalServerSocket create its
            // own abstract-namespace socket.
            srv = LocalServerSocket(bind.fileDescriptor)
            server = srv
            // A stop during setup ends the thread here; the finally block still closes both
            // sockets.
            if (generation.get() != gen) return@Thread
            listening.set(true)
            Log.i(TAG, "listening on ${target.absolutePath}")
            while (running.get() && generation.get() == gen) {
              val client =
                try {
                  srv.accept()
                } catch (e: Exception) {
                  // Accept failing after a stop is expected, so it is logged only for a current,
                  // running generation.
                  if (running.get() && generation.get() == gen) {
                    Log.w(TAG, "accept failed: ${e.javaClass.simpleName}")
                  }
                  break
                }
              // With four workers, at most four clients are handled at once; further ones queue.
              workers.execute { handle(client) }
            }
          } catch (e: Exception) {
            Log.e(TAG, "protect server failed: ${e.javaClass.simpleName}", e)
          } finally {
            try {
              srv?.close()
            } catch (_: Exception) {
            }
            // Identity checks keep this thread from clearing sockets that a newer generation has
            // already stored.
            if (server === srv) server = null
            try {
              bind?.close()
            } catch (_: Exception) {
            }
            if (bound === bind) bound = null
            // Only the current generation resets flags; a generation-3 thread exiting after a
            // restart to generation 5 leaves running true.
            if (generation.get() == gen) {
              listening.set(false)
              running.set(false)
            }
          }
        },
        "snet-protect",
      ).apply { isDaemon = true }
    t.start()
    thread = t
  }

  fun stop() {
    synchronized(lifecycle) { stopLocked() }
  }

  private fun stopLocked() {
    // Bumping the generation ends the accept loop. Closing the bound socket in closeQuiet unblocks
    // a pending accept(); closing the server, which wraps that socket's descriptor, does not.
    generation.incrementAndGet()
    running.set(false)
    listening.set(false)
    closeQuiet()
    val t = thread
    thread = null
    // Joining the calling thread itself would block forever, so it is skipped; otherwise the wait
    // is capped at 400 ms.
    if (t != null && t !== Thread.currentThread()) {
      try {
        t.join(400)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
    vpn = null
  }

  private fun waitUntilAccepting(owner: VpnService): Boolean {
    val deadline = SystemClock.uptimeMillis() + READY_WAIT_MS
    while (SystemClock.uptimeMillis() < deadline) {
      // Each probe connection is also accepted and passed to handle, which finds no descriptors
      // and answers status 1.
      if (listening.get() && probe(owner)) return true
      try {
        Thread.sleep(40)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        return false
      }
    }
    // One last check after the deadline, so a listener that came up during the final sleep still
    // counts.
    return listening.get() && probe(owner)
  }

  private fun probe(owner: VpnService): Boolean {
    val sock = LocalSocket()
    return try {
      sock.connect(
        LocalSocketAddress(
          path(owner),
          LocalSocketAddress.Namespace.FILESYSTEM,
        ),
      )
      true
    } catch (_: Exception) {
      false
    } finally {
      try {
        sock.close()
      } catch (_: Exception) {
      }
    }
  }

  private fun closeQuiet() {
    try {
      server?.close()
    } catch (_: Exception) {
    }
    server = null
    try {
      bound?.close()
    } catch (_: Exception) {
    }
    bound = null
  }

  private fun handle(client: LocalSocket) {
    try {
      // Read one byte; the client's descriptors arrive with it.
      val input = client.inputStream
      try {
        // The byte's value and any read error are ignored; only the descriptors carried with it
        // matter.
        input.read()
      } catch (_: Exception) {
      }
      val afds: Array<FileDescriptor>? = client.ancillaryFileDescriptors
      val s = vpn
      // 1 means failure; it turns 0 once any descriptor is protected, so two descriptors where the
      // first fails and the second succeeds still reply 0.
      var status: Byte = 1
      if (s == null || afds == null) {
        if (afds != null) Log.w(TAG, "no VpnService for protect")
      } else {
        for (fd in afds) {
          if (fd == null) continue
          var pfd: ParcelFileDescriptor? = null
          try {
            // Protect runs on a duplicate; both the duplicate and the received descriptor are
            // closed whatever the result.
            pfd = ParcelFileDescriptor.dup(fd)
            if (s.protect(pfd.fd)) {
              status = 0
              Log.i(TAG, "protected fd=${pfd.fd}")
            } else Log.w(TAG, "protect() returned false fd=${pfd.fd}")
          } catch (e: Exception) {
            Log.w(TAG, "protect failed: ${e.javaClass.simpleName}")
          } finally {
            try {
              pfd?.close()
            } catch (_: Exception) {
            }
            try {
              Os.close(fd)
            } catch (_: Exception) {
            }
          }
        }
      }
      // The reply is a single status byte.
      client.outputStream.write(status.toInt())
      client.outputStream.flush()
    } catch (e: Exception) {
      Log.w(TAG, "client handling failed: ${e.javaClass.simpleName}")
    } finally {
      try {
        client.close()
      } catch (_: Exception) {
      }
    }
  }

  private const val READY_WAIT_MS = 1500L
}
