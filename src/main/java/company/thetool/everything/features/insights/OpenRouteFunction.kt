/*
 * Exposes AppNav.open as a one-argument function object; invoke casts the bound receiver to
 * AppNav, so other receivers throw ClassCastException.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.nav.AppNav
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenRouteFunction(nav: Any) : FunctionReferenceImpl(1, nav, AppNav::class.java, "open", "open(Ljava/lang/String;)V", 0),
  Function1<String, Any?> {
  override fun invoke(route: String): Any? {
    return (this.receiver as AppNav).open(route)
  }
}
