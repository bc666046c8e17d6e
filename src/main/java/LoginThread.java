/**
 * Sends an SMS on its own thread through ScoreSubmitter. The static result holds 0 while running,
 * 1 on success and 2 on failure.
 */
public final class LoginThread extends Thread {
	public static int result;
	public static String number;
	public static String text;

	public LoginThread(String number, String text) {
		LoginThread.number = number;
		LoginThread.text = text;
	}

	public final void run() {
		result = 0;
		if (ScoreSubmitter.sendSms(number, text))
			result = 1;
		else
			result = 2;
	}
}
