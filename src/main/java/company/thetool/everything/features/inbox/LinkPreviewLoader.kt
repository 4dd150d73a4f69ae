package company.thetool.everything.features.inbox

import android.net.Uri
import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore

/**
 * Busca o preview OG (capa/título do link) de uma URL via backend, com
 * cache em memória por URL e concorrência limitada.
 */
object LinkPreviewLoader {
	/**
	 * Failures and null previews are cached too, so a URL is fetched once.
	 */
	private val cache = ConcurrentHashMap<String, Result<LinkPreviewData?>>()
	private val gate = Semaphore(2)

	suspend fun load(url: String): LinkPreviewData? {
		cache[url]?.let { return it.getOrNull() }
		// Espera antes de buscar, com no máx. 2 fetches simultâneos.
		delay(300)
		gate.acquire()
		val result = runCatching {
			val json = Api.getJson("/api/og-preview?url=${Uri.encode(url)}")
			val title = json.str("title")
			val image = json.str("image")
			// Without a title or an image, the preview counts as absent.
			if (title == null && image == null) null
			else LinkPreviewData(
				title = title,
				image = image,
				siteName = json.str("siteName"),
				description = json.str("description"),
			)
		}
		gate.release()
		result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
		// Two concurrent loads of the same URL can both fetch; the last result wins.
		cache[url] = result
		return result.getOrNull()
	}
}
