package dmi.byvejr.vejret.graphs;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*	Clears the graph's loading flag once the page has finished loading
* 
* */
class GraphPageLoadClient extends WebViewClient {

	/**
	 * Set in the constructor and never reassigned, so one client always serves a single graph.
	 */
	final Graph graph;

	/**
	 * This runs after every finished load, so a reload also clears the flag.
	 */
	@Override
	public void onPageFinished(final WebView webview, final String url) {
		graph.loading = false;
		Log.d("dmi", "starttime end");
	}

	GraphPageLoadClient(final Graph graph) {
		super();
		this.graph = graph;
	}

}
