/*
 * Part of the survey server stand-in: the survey that SurveyServer hands out, read from its data
 * file (survey.txt beside this file).
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Survey {
	/** The use/label pairs in the order PPConfig reads them. */
	static final String[] USE_KEYS = { "useTransDep", "useActDep", "useDestDep", "useDestPos", "useCmtDep",
			"useTransChg", "useActChg", "useDestChg", "useEntry" };

	public String code, name, myPageUrl;
	public long startMsec, endMsec;
	public int minAppVersion, postMove, postStay, locMove, locStay, accFreqMove, accFreqStay, gpsRestart;
	public double defaultLat, defaultLon;
	public boolean useCamera;
	/** The label of each USE_KEYS entry that the survey uses. */
	public final Map<String, String> use = new HashMap<String, String>();
	public final List<String[]> transports = new ArrayList<String[]>();
	public final List<String[]> activities = new ArrayList<String[]>();
	public final List<String[]> facattrs = new ArrayList<String[]>();
	/** Facilities with their position in microdegrees, or "-". */
	public final List<String[]> facilities = new ArrayList<String[]>();
	public final List<String[]> categories = new ArrayList<String[]>();
	public final List<String[]> messages = new ArrayList<String[]>();

	static long msec(String localTime) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(localTime).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(localTime, e);
		}
	}

	static Survey load(InputStream in) throws IOException {
		Survey s = new Survey();
		Map<String, String> v = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String[] row = line.substring(eq + 1).trim().split("\\s*,\\s*", key.equals("message") ? 4 : -1);
			switch (key) {
			case "transport": s.transports.add(row); break;
			case "activity": s.activities.add(row); break;
			case "facattr": s.facattrs.add(row); break;
			case "category": s.categories.add(row); break;
			case "message": s.messages.add(row); break;
			case "facility":
				for (int i = 3; i <= 4; i++) {
					row[i] = row[i].equals("-") ? "-" : String.valueOf(Math.round(Double.parseDouble(row[i]) * 1E6));
				}
				s.facilities.add(row);
				break;
			default:
				if (row.length == 2 && row[0].equals("1")) {
					s.use.put(key, row[1]);
				}
				v.put(key, row[0]);
				break;
			}
		}
		s.code = v.get("code");
		s.name = v.get("name");
		s.startMsec = msec(v.get("start"));
		s.endMsec = msec(v.get("end"));
		s.minAppVersion = Integer.parseInt(v.get("minAppVersion"));
		s.postMove = Integer.parseInt(v.get("postMove"));
		s.postStay = Integer.parseInt(v.get("postStay"));
		s.locMove = Integer.parseInt(v.get("locMove"));
		s.locStay = Integer.parseInt(v.get("locStay"));
		s.accFreqMove = Integer.parseInt(v.get("accFreqMove"));
		s.accFreqStay = Integer.parseInt(v.get("accFreqStay"));
		s.gpsRestart = Integer.parseInt(v.get("gpsRestart"));
		s.defaultLat = Double.parseDouble(v.get("defaultLat"));
		s.defaultLon = Double.parseDouble(v.get("defaultLon"));
		s.myPageUrl = v.get("myPageUrl");
		s.useCamera = "1".equals(v.get("useCamera"));
		return s;
	}
}
