/*
 * The start command's program (README): starts the survey server stand-in and the app on the
 * phone stand-in, does the steps of -Dsteps, lets the app run for -Dseconds, prints what the
 * screen shows and draws it to -Dpng. A JUnit class, so that surefire runs it with -Dtest=Start
 * and Robolectric hosts the app. The README lists the steps; they are parted by ";".
 */
package phone;

import android.content.DialogInterface;
import android.view.View;

import java.io.File;

import jp.raltedex.util.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.SurveyServer;

@RunWith(PhoneRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		SurveyServer.start();
		Phone phone = Phone.get();
		NfcTag tag = new NfcTag();
		phone.walk(0.00002, 0.00001);
		phone.launch();
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] w = step.trim().split("\\s+", 3);
			if (w[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + step.trim());
			switch (w[0]) {
			case "click": phone.click(id(phone, w[1])); break;
			case "longclick": phone.view(id(phone, w[1])).performLongClick(); phone.settle(); break;
			case "text": phone.type(id(phone, w[1]), w.length > 2 ? w[2] : ""); break;
			case "menu": phone.menu(id(phone, w[1])); break;
			case "row": phone.row(Integer.parseInt(w[1])); break;
			case "longrow": phone.longRow(Integer.parseInt(w[1])); break;
			case "ok": phone.button(DialogInterface.BUTTON_POSITIVE); break;
			case "cancel": phone.button(DialogInterface.BUTTON_NEGATIVE); break;
			case "neutral": phone.button(DialogInterface.BUTTON_NEUTRAL); break;
			case "back": phone.back(); break;
			case "wait": phone.run((long) (Double.parseDouble(w[1]) * 1000)); break;
			case "drag": {
				View v = phone.view(id(phone, w[1]));
				String[] d = w[2].split("\\s+");
				phone.drag(v, v.getWidth() / 2f, v.getHeight() / 2f, Float.parseFloat(d[0]), Float.parseFloat(d[1]));
				break;
			}
			case "walk": phone.walk(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
			case "share": phone.share(phone.photo(new File(FileTool.getExternalDir_Camera(), "shared.jpg"))); break;
			case "tag": phone.touch(tag); break;
			case "screen": System.out.println(phone.screen()); break;
			case "png": phone.png(new File(w[1])); break;
			default: throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		phone.run(Long.getLong("seconds", 10) * 1000);
		System.out.println(phone.screen());
		File png = new File(System.getProperty("png", "target/screen.png"));
		phone.png(png);
		System.out.println("screen drawn to " + png);
	}

	private static int id(Phone phone, String name) {
		return name.matches("\\d+") ? Integer.parseInt(name)
				: phone.app.getResources().getIdentifier(name, "id", phone.app.getPackageName());
	}
}
