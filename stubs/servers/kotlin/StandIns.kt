// Stand-in servers (not the real services): every host the app talks to, served in-process over HTTPS on
// port 443 of a loopback address of this run's own. The JVM finds them through -Djdk.net.hosts.file and trusts
// them through -Djavax.net.ssl.trustStore; start() writes both files before the app's first connection.
package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import kotlin.random.Random

object StandIns {

    /** Every host the app's code names; all of them resolve to the stand-in. */
    val hosts = listOf(
        "auth-backend.example", "api.example", "app.example", "backend.example", "workspace.example",
        "releases.example", "updates.example", "app.sample.example", "plans.example", "sign.example",
        "portal.example", "forms.example", "booking.example", "videos.example", "tutorials.example",
        "assets.example", "logos.example", "go.links.example", "chat-widget.example",
        "www.linkedin.com", "linkedin.com", "www.reddit.com", "reddit.com", "x.com", "api.x.com",
        "www.google.com", "img.logo.dev", "cdn.brandfetch.io", "buy.stripe.com",
    )

    /** The hosts whose unknown paths answer `{}` (the product's own API) rather than 404 (third-party sites). */
    internal val productHosts = setOf("api.example", "app.example", "backend.example", "workspace.example")

    /** What a run holds: the stores the app reads and writes, for tests and the launcher to look at. */
    class Running internal constructor(
        val address: InetAddress,
        val auth: AuthStandIn,
        val tables: Tables,
        val storage: Storage,
        val resources: Resources,
        val realtime: RealtimeStandIn,
        private val server: MockWebServer,
        private val stopped: AtomicBoolean,
    ) {
        /** What the plain stand-ins were asked to do and could not (send, call, charge, run an agent ...). */
        val log: MutableList<String> get() = resources.log

        /** A connection still busy after MockWebServer's five-second wait would keep answering from this run's stores:
         *  once stopped, it answers nothing and the app's client retries on a new connection, to the next run. */
        fun stop() {
            stopped.set(true)
            try {
                server.shutdown()
            } catch (e: IOException) {
                System.err.println("stand-in: $e")
            }
        }
    }

    fun start(seed: File? = null): Running {
        val seedJson = Json.parseToJsonElement(
            seed?.readText() ?: resource("standins/seed.json"),
        ).jsonObject
        val tables = Tables(resource("standins/schema.txt"))
        tables.load(seedJson["tables"] as? JsonObject)
        val realtime = RealtimeStandIn(tables)
        tables.listeners += realtime::publish
        val auth = AuthStandIn(tables, seedJson)
        val storage = Storage().apply { load(seedJson["storage"] as? JsonObject) }
        val resources = Resources(seedJson["resources"] as? JsonObject)
        val product = ProductApi(tables, storage, resources.store, auth)
        val records = RecordsApi(tables, resources.store, auth)
        val support = SupportApi(tables, auth, resources.store)
        val growth = GrowthApi(tables, auth)
        val insights = InsightsApi(tables, resources.store, auth)
        val meetings = MeetingsApi(tables, auth, resources.store)
        val meetingRecords = MeetingRecordsApi(tables, auth)
        val agent = AgentStandIn(tables, resources.store, auth, insights)
        val settings = SettingsApi(tables, auth, resources.store, storage)
        val shell = ShellApi(tables, auth, resources.store)
        val inbox = InboxApi(tables, auth, resources.store, realtime, storage)
        val sequences = SequencesApi(tables, auth)
        val contracts = ContractsApi(tables, auth, resources.store, storage)
        val social = SocialApi(tables, auth, resources.store)
        val calls = CallsApi(tables, resources.store)
        val sites = SitesStandIn(resources.store)

        val server = MockWebServer()
        val stopped = AtomicBoolean(false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                server.takeRequest(0, TimeUnit.SECONDS)   // the stores keep what matters; don't pile up requests
                if (stopped.get()) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                val host = request.getHeader("Host").orEmpty().substringBefore(':').lowercase()
                val path = request.requestUrl?.encodedPath.orEmpty()
                // The product API's handlers in turn (its hosts are one API), then the plain resource store; each write is logged once, after its answer.
                fun plain(): MockResponse {
                    val text = request.body.clone().readUtf8()
                    val b = if (host in productHosts) body(text) else null
                    val answer = (if (b == null) sites.handle(request, host, path) else product.handle(request, path, b) ?: records.handle(request, path, b)
                        ?: support.handle(request, path, b) ?: growth.handle(request, path, b) ?: agent.handle(request, path, b)
                        ?: settings.handle(request, path, b) ?: shell.handle(request, path, b) ?: inbox.handle(request, path, b)
                        ?: sequences.handle(request, path, b) ?: contracts.handle(request, path, b) ?: social.handle(request, path, b)
                        ?: insights.handle(request, path) ?: meetings.handle(request, path, b) ?: meetingRecords.handle(request, path, b) ?: calls.handle(request, path, b) ?: dealsTasksRead(tables, resources.store, request, path)
                        ?: tasksWrite(auth, resources.store, request, path, b))
                        ?: resources.handle(request, host, path, text)
                    if (request.method != "GET" && request.method != "HEAD") {
                        resources.log += "${request.method} https://$host${path.trimEnd('/')} ${text.take(2000)}"
                    }
                    return answer
                }
                return try {
                    when {
                        host == "auth-backend.example" -> when {
                            path.startsWith("/auth/v1/") -> auth.handle(request, path.removePrefix("/auth/v1"))
                            // The tasks the product API keeps (/api/tasks) are the database's tasks table: read and written as one.
                            path.startsWith("/rest/v1/tasks") -> synchronized(tables) {
                                val key = "api.example/api/tasks"
                                tables.rows("tasks").apply { clear(); addAll((resources.store[key] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }) }
                                tables.handle(request, path.removePrefix("/rest/v1"), auth.userId(request)).also { resources.store[key] = JsonArray(tables.rows("tasks").toList()) }
                            }
                            path.startsWith("/rest/v1/") -> synchronized(tables) { tables.handle(request, path.removePrefix("/rest/v1"), auth.userId(request)) }
                            path.startsWith("/realtime/v1/websocket") -> realtime.upgrade()
                            path.startsWith("/storage/v1/") -> storage.handle(request, path.removePrefix("/storage/v1"))
                            path.startsWith("/object/") -> storage.handle(request, path)
                            else -> plain()
                        }
                        else -> plain()
                    }
                } catch (e: Exception) {
                    System.err.println("stand-in: ${request.method} $host$path failed: $e")
                    json(500, """{"message":${quote(e.toString())}}""")
                }
            }
        }

        // One certificate and one address per JVM (kept in system properties, which every Robolectric sandbox
        // shares): a client built in an earlier run, such as Auth's, keeps trusting and finding the stand-in.
        val held = System.getProperty("standins.certificate")?.let { HeldCertificate.decode(it) }
            ?: HeldCertificate.Builder().commonName("stand-in").apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
                .also { System.setProperty("standins.certificate", it.certificatePem() + it.privateKeyPkcs8Pem()) }
        server.useHttps(serverContext(held).socketFactory, false)
        val address = bind(server)
        writeTrustStore(held)
        writeHosts(address)
        return Running(address, auth, tables, storage, resources, realtime, server, stopped)
    }

    /** The server's TLS context. Under Robolectric Conscrypt is the first provider, and the JDK's own engine then
     *  fails on first use (NamedGroup), so the context comes from Conscrypt whenever it is installed. */
    private fun serverContext(held: HeldCertificate): SSLContext {
        val certs = HandshakeCertificates.Builder().heldCertificate(held).build()
        val context = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt")
        else SSLContext.getInstance("TLS")
        context.init(arrayOf(certs.keyManager), arrayOf(certs.trustManager), null)
        return context
    }

    /** Port 443 on a random 127.x.y.z, so runs side by side never meet. */
    private fun bind(server: MockWebServer): InetAddress {
        repeat(50) { attempt ->
            val address = System.getProperty("standins.address")?.takeIf { attempt == 0 }?.let { InetAddress.getByName(it) }
                ?: InetAddress.getByAddress(
                    byteArrayOf(127, Random.nextInt(1, 255).toByte(), Random.nextInt(0, 256).toByte(), Random.nextInt(2, 255).toByte()),
                )
            try {
                server.start(address, 443)
                System.setProperty("standins.address", address.hostAddress)
                return address
            } catch (_: BindException) {
            }
        }
        error("stand-in: no free loopback address for port 443")
    }

    private fun writeTrustStore(held: HeldCertificate) {
        val file = File(System.getProperty("javax.net.ssl.trustStore") ?: return)
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("stand-in", held.certificate)
        file.parentFile?.mkdirs()
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "stand-in").toCharArray()
        file.outputStream().use { store.store(it, password) }
    }

    private fun writeHosts(address: InetAddress) {
        val file = File(System.getProperty("jdk.net.hosts.file") ?: return)
        file.parentFile?.mkdirs()
        file.writeText("127.0.0.1 localhost\n" + hosts.joinToString("\n") { "${address.hostAddress} $it" } + "\n")
    }

    internal fun resource(name: String): String =
        StandIns::class.java.classLoader.getResource(name)?.readText() ?: error("stand-in: resource $name missing")
}

internal fun json(code: Int, body: String): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

internal fun quote(s: String): String = kotlinx.serialization.json.JsonPrimitive(s).toString()
