/*
 * Turns a build artifact URL into a binary id through two JSON API lookups, then streams that
 * binary to a local file. main proceeds only when the CIDE_LOCAL environment variable is
 * non-empty. It splits the URL into a path and a trailing file name. getDownloadId queries the
 * build-log endpoint with that path and, unless the build's availability is "R", getBinaryId looks
 * up binary details by build id and name. Every request goes through getConfigToolApiResponse,
 * which returns null on failure; callers turn that null into a logged failure and an empty or null
 * id.
 */
package com.zoho.cide.ant;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDownload {

	public static enum API_URL_LISTS {

		BINARY_DETAILS("reports/binary_details/"), BUILD_LOGS("buildlogs/");

		/**
		 * Read once per constant when the enum initializes, so setting the cmtools.base_url system
		 * property afterwards does not change getURL.
		 */
		public String base_url = System.getProperty("cmtools.base_url", "https://tools.example/api/v1/");
		private String api_lists;

		private API_URL_LISTS(String query) {

			api_lists = base_url + query;
		}

		public String getURL() {

			return api_lists;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(LocalDownload.class
			.getName());

	private static final String CMTOOLS_API_TOKEN = "YOUR_API_TOKEN";

	public static JSONObject getConfigToolApiResponse(String url) {
		JSONObject json = null;

		try {

			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");

			c.setRequestProperty("PRIVATE-TOKEN", CMTOOLS_API_TOKEN);
			c.setRequestProperty("Content-length", "0");

			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
			c.setConnectTimeout(200000);
			c.setReadTimeout(200000);

			c.connect();

			int status = c.getResponseCode();

			// Only 200 and 201 bodies are read and parsed; any other status returns null without
			// touching the body.
			switch (status) {
			case 200:
			case 201:

				StringBuilder sb = new StringBuilder();
				try (BufferedReader br = new BufferedReader(new InputStreamReader(
						c.getInputStream()))) {
					String line;
					while ((line = br.readLine()) != null) {
						// Lines are joined without separators, which JSON parsing tolerates.
						sb.append(line);
					}
				}

				json = JsonUtil.stringToJSON(sb.toString());
				break;

			default:
				return null;

			}
			return json;

		} catch (Exception e) {
			// Catches malformed URLs, I/O failures and JSON parse errors alike, so callers only
			// ever see null.
			LOGGER.warning("Error while getting the connection to the URL("
					+ url + ")");
			return null;
		}
	}

	public String getDownloadId(String buildUrl, String fileName) {
		String build_log_url = API_URL_LISTS.BUILD_LOGS.getURL();

		build_log_url = build_log_url + "?url="
				+ URLEncoder.encode(buildUrl, StandardCharsets.UTF_8);
		JSONObject log_object = getConfigToolApiResponse(build_log_url);
		String buildId = "";
		String binaryId = "";
		String build_availability = null;

		JSONObject build_log;

		try {
			// A missing response becomes a JSONException so the catch below logs it and the method
			// returns the initial empty binaryId.
			if (log_object == null)
				throw new JSONException("No response from " + build_log_url);
			// Only the first build log is used; an empty array or a missing key throws
			// JSONException.
			build_log = (JSONObject) log_object.getJSONArray("buildlogs")
					.get(0);
			// Concatenating with "" stringifies numeric ids.
			buildId = build_log.get("id") + "";
			build_availability = build_log.get("availability") + "";

			LOGGER.info("build_id: " + buildId + ", build_availability: "
					+ build_availability);
			// Any availability other than "R" proceeds to the binary lookup; "R" yields null.
			if (!"R".equals(build_availability)) {
				binaryId = getBinaryId(buildId, fileName);
				LOGGER.info("binary_id: " + binaryId);
			} else {
				LOGGER.info("build is not available in the downloads");
				binaryId = null;
			}

		} catch (JSONException e) {
			LOGGER.warning("Error while getting the build log id for key "
					+ buildUrl);

		}
		return binaryId;
	}

	public String getBinaryId(String buildId, String binaryName) {

		String binary_detail_url = LocalDownload.API_URL_LISTS.BINARY_DETAILS
				.getURL();

		binary_detail_url = binary_detail_url + "?buildlog_id=" + buildId
				+ "&name=" + URLEncoder.encode(binaryName, StandardCharsets.UTF_8);

		JSONObject log_object = getConfigToolApiResponse(binary_detail_url);
		JSONObject binary_detail;
		// Stays null when the lookup fails, which main treats as empty.
		String binary_id = null;

		try {
			if (log_object == null)
				throw new JSONException("No response from " + binary_detail_url);
			binary_detail = (JSONObject) log_object.getJSONArray(
					"binary_details").get(0);
			binary_id = binary_detail.get("id") + "";

		} catch (JSONException e) {
			LOGGER.warning("Error while getting the binary id for " + buildId);

		}

		return binary_id;
	}

	private void downloadBinary(String binaryId, String destinationFile)
			throws IOException {
		String fileURL = LocalDownload.API_URL_LISTS.BINARY_DETAILS.getURL();

		// The id becomes a path segment under the binary-details endpoint, and download=true
		// requests the file content.
		fileURL = fileURL + binaryId + "?download=true&private_token="
				+ CMTOOLS_API_TOKEN;
		URL url = new URL(fileURL);
		// The destination file is created or truncated before any data arrives, and both streams
		// are closed even if reading fails.
		try (final InputStream is = url.openStream();
				final FileOutputStream fos = new FileOutputStream(
						destinationFile)) {

			final byte[] buffer = new byte[4096];
			int bytesRead = 0;
			LOGGER.info("Downloading......");
			while ((bytesRead = is.read(buffer)) != -1) {
				LOGGER.fine(".");
				fos.write(buffer, 0, bytesRead);
			}
		}
	}

	public static void main(String[] args) throws IOException {

		String cideLocal = System.getenv("CIDE_LOCAL");
		String status = "success";
		
		if (!CideUtil.isEmpty(cideLocal)) {
			
			LocalDownload download = new LocalDownload();
			String downloadUrl = args[0];
			String downloadPath = args[1];
			String fileName = downloadUrl.substring(downloadUrl
					.lastIndexOf('/') + 1);
			String[] splitUrl = downloadUrl.split(Pattern.quote(fileName) + "$");
			String urlPath = splitUrl[0];
			String downloadId = download.getDownloadId(urlPath, fileName);
			
			// An empty, null or "null" id exits with status -1 instead of downloading.
			if (!CideUtil.isEmpty(downloadId)) {
				try {
					download.downloadBinary(downloadId, downloadPath);
					LOGGER.info("Download completed .....");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				status="failure";
				System.exit(-1);
			}
		} else {
			System.exit(-1);
		}
	}

}
