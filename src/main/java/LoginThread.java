public final class LoginThread extends Thread {
	/**
	 * 0 while sending, 1 on success, 2 on failure.
	 */
	public static int result;
	public static String username;
	public static String password;

	public LoginThread(String username, String password) {
		LoginThread.username = username;
		LoginThread.password = password;
	}

	public final void run() {
		result = 0;
		if (ScoreSubmitter.sendSms(username, password))
			result = 1;
		else
			result = 2;
	}
}
