final class UrlOpener extends Thread {

	public final void run() {
		try {
			// Runs on its own thread; a missing property throws and is caught below.
			String openURL = GloftFGT3.instance.getAppProperty("URL-SUPPORT");

			// Make sure the URL has a scheme, defaulting to http:// if not...
			String lowerURL = openURL.toLowerCase();
			if (lowerURL.indexOf("://") < 0) {
				openURL = "http://" + openURL;
			}

			GloftFGT3.instance.platformRequest(openURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
