package com.galvera.spiritchat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

class SpiritBot extends Thread {
	private final Object lock;
	private volatile boolean running;
	private volatile boolean dead;
	private MainActivity main;
	volatile boolean movement;
	private Trie dictionary;
	private String lang;
	/**
	 * The value -1 never equals a real length, so it forces a fresh pick on the next poll.
	 */
	private volatile int messLength = -1;
	/**
	 * The index where the segment given to the trie begins; it becomes -1 when the UI callbacks
	 * run on an empty message, and the substring code handles that case.
	 */
	private volatile int startAt = 0;
	private char oldTarget;
	/**
	 * Best split for each space-free suffix; it is kept across calls and never cleared.
	 */
	private Map<String, SentenceCheck> memoize;

	SpiritBot(MainActivity m, String l) {
		main = m;
		lang = l;
		lock = new Object();
		memoize = new HashMap<>();
		movement = false;
	}

	@Override
	public void run() {
		this.dead = false;
		dictionary = new Trie();

		try {
			createTrie();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Both tables are indexed by char minus 97, so 'a' is index 0, '{', '|' and '}' are 26 to
		// 28, and '~' is 29.
		final byte[] xConvert = {-103, -86, -68, -51, -33, -17, 0, 18, 33, 46, 61, 79, 97, -107, -89, -71, -55, -37, -20, -5, 12, 30, 49, 68, 86, 103, -78, 81, 2, 0};
		final byte[] yConvert = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, -17, -17, 87, -120};

		char target = 0;
		int repeat = 0;
		boolean repeating = false;

		try {
			while (!dead) {
				synchronized (lock) {
					lock.wait();
					repeat = 0;

					loop:
					while (running) {
						// A change is detected by length alone.
						if (messLength != main.spiritMessage.length()) {
							messLength = main.spiritMessage.length();

							try {
								// Pauses 500 to 999 ms before choosing, releasing the lock meanwhile.
								lock.wait(new Random().nextInt(500) + 500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (startAt > messLength) {
								startAt = messLength;
							}

							oldTarget = target;

							int c = 0;

							boolean redo = true;
							// On a substring or trie error, it retries from the message end; the
							// fifth failure abandons the pick and restarts the running loop.
							while (redo) {
								redo = false;

								c++;

								try {
									String seg;
									if (startAt == -1) {
										seg = main.spiritMessage.substring(0);
									} else if (startAt >= main.spiritMessage.length()) {
										seg = main.spiritMessage.substring(main.spiritMessage.length());
									} else {
										seg = main.spiritMessage.substring(startAt);
									}

									target = dictionary.getRandomChar(seg);

								} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
									// retry from the end of the message a few times, then restart the loop; the
									// message may also have changed under the substring
									if (c < 5) {
										redo = true;
										startAt = main.spiritMessage.length();
										continue;
									}

									repeat = 0;
									continue loop;
								}

								// With an empty message, 3 of 20 draws replace the pick with '{',
								// '|' or '}'.
								if (messLength == 0) {
									int select = new Random().nextInt(20);

									if (select == 9) {
										target = '{';
									}

									if (select == 10) {
										target = '|';
									}

									if (select == 11) {
										target = '}';
									}
								}

								repeat = 0;
							}
						}

						// '\uFFFE' counts like '\uFFFF' when startAt is 0 or the last index.
						if (target != '\uFFFF' && (target != '\uFFFE' || (startAt != 0 && startAt != messLength - 1))) {
							if (target == '\uFFFE') {
								main.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// For lengths 1 to 28 with no space two places back, a
										// space goes in before the last character; for example
										// "abc" becomes "ab c".
										if (main.spiritMessage.length() < 29 && main.spiritMessage.length() > 0 && (main.spiritMessage.length() < 2 || main.spiritMessage.charAt(main.spiritMessage.length() - 2) != ' ')) {
											main.spiritMessage.insert(main.spiritMessage.length() - 1, ' ');
											main.spiritText.setText(main.spiritMessage.toString());
										} else if (main.spiritMessage.length() >= 29) {
											char c = main.spiritMessage.charAt(main.spiritMessage.length() - 1);

											main.spiritMessage.deleteCharAt(main.spiritMessage.length() - 1);
											main.spiritMessageComplete();

											main.spiritMessage.append(c);
											main.spiritCharRecieved("" + c);

										}

										startAt = main.spiritMessage.length() - 1;
									}
								});
							} else if (movement) {
								// If the new pick equals the previous one, the first 10 polls send
								// the '~' entry and later polls send the pick itself. For example,
								// 'e' chosen twice sends index 29 ten times, then index 4.
								if (target != 0) {
									if (target == oldTarget) {
										if (++repeat <= 10) {
											repeating = true;
										} else {
											repeating = false;
										}
									} else {
										repeat = 0;
										repeating = false;
									}

									final boolean repeated = repeating;

									final char send = target;
									main.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (repeated) {
												main.botSentDesired(xConvert['~' - 97], yConvert['~' - 97]);
											} else {
												main.botSentDesired(xConvert[send - 97], yConvert[send - 97]);
											}
										}
									});
								}
							}
						} else {
							// A space is appended for lengths 1 to 26 when the last character
							// isn't already a space; at 27 or more, startAt resets to 0 and the
							// message completes.
							target = oldTarget;

							main.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (main.spiritMessage.length() < 27 && main.spiritMessage.length() > 0 && main.spiritMessage.charAt(main.spiritMessage.length() - 1) != ' ') {
										main.spiritMessage.append(' ');
										main.spiritCharRecieved(" ");

										startAt = main.spiritMessage.length() - 1;
									} else if (main.spiritMessage.length() >= 27) {
										startAt = 0;
										main.spiritMessageComplete();
									}
								}
							});
						}

						// The timed wait releases lock, which lets play, over and findBestSentence
						// get in between polls.
						lock.wait(50);
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * It replaces the buffer's text with the lowest-cost split of its letters once all whitespace
	 * is removed. It holds lock, so it can only run while the bot is waiting.
	 */
	void findBestSentence(StringBuffer in) {
		synchronized (lock) {
			String spaceless = in.toString().replaceAll("\\s+", "");

			in.setLength(0);
			in.append(findBestSentence(spaceless, new SentenceCheck(0, ""), new TreeSet<SentenceCheck>()).sentence);
		}
	}

	/**
	 * It tries every prefix. A trie word costs 100 divided by its length in integer division, and
	 * any other prefix costs 200 per character. For example, a word "cat" costs 33, while a
	 * non-word "ca" costs 400. The rest is split recursively and the costs are added.
	 */
	private SentenceCheck findBestSentence(String in, SentenceCheck parent, TreeSet<SentenceCheck> toRet) {
		if (in.length() == 0) {
			return parent;
		}

		if (memoize.containsKey(in)) {
			SentenceCheck lastWord = memoize.get(in);

			return new SentenceCheck(parent.error+lastWord.error, parent.sentence + " " + lastWord.sentence.trim());
		}

		TreeSet<SentenceCheck> tempRes = new TreeSet<>();

		for (int i = 1; i <= in.length(); i++) {
			String testWord = in.substring(0, i);

			boolean isReal = dictionary.isWord(testWord);
			SentenceCheck testCheck = new SentenceCheck(isReal?100/testWord.length():testWord.length()*200, testWord);

			// Costs are never negative, so a prefix that already costs more than the best full
			// split can't win, and it is skipped.
			if(toRet.size() <= 0 || testCheck.error+parent.error <= toRet.first().error) {
				SentenceCheck restCheck = findBestSentence(in.substring(i), new SentenceCheck(0, ""), tempRes);

				testCheck.error += restCheck.error;
				testCheck.sentence = testCheck.sentence + " " + restCheck.sentence.trim();

				toRet.add(testCheck);
			}
		}

		// The TreeSet orders only by error, so toRet.first() is the cheapest split, and among ties
		// the one added first is kept.
		memoize.put(in, toRet.first());

		return toRet.first();
	}

	/**
	 * It only clears the flag; the loop sees it at its next check and goes back to the outer wait.
	 */
	void pause() {
		running = false;
	}

	void play() {
		synchronized (lock) {
			running = true;
			lock.notify();
		}
	}

	/**
	 * Setting dead before the notify lets the woken thread leave both loops.
	 */
	void over() {
		synchronized (lock) {
			running = false;
			dead = true;
			lock.notify();
		}
	}

	void movementSet(boolean value) {
		movement = value;
	}

	void resetTarget() {
		messLength = -1;
	}

	private void createTrie() throws IOException {
		InputStream dict;
		InputStream names;

		// It picks French, Spanish or Portuguese files by language code and falls back to English
		// for any other value.
		if(lang.compareTo(Locale.FRENCH.getLanguage()) == 0){
			dict = main.getResources().openRawResource(R.raw.dict_frn);
			names = main.getResources().openRawResource(R.raw.names_frn);
		}else if(lang.compareTo(new Locale("es").getLanguage()) == 0){
			dict = main.getResources().openRawResource(R.raw.dict_esp);
			names = main.getResources().openRawResource(R.raw.names_esp);
		}else if(lang.compareTo(new Locale("pt").getLanguage()) == 0){
			dict = main.getResources().openRawResource(R.raw.dict_por);
			names = main.getResources().openRawResource(R.raw.names_por);
		}else{
			dict = main.getResources().openRawResource(R.raw.dict_eng);
			names = main.getResources().openRawResource(R.raw.names_eng);
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(dict, "UTF8"));

		int i = 0;
		while (br.ready()){
			int frequency = 5;

			// The first 100 dictionary lines get weight 1000, the next 1000 get 300, and later
			// lines and all names get 5; null lines don't advance the count.
			if (i < 100) {
				frequency = 1000;
			}else if (i < 1100){
				frequency = 300;
			}

			String line = br.readLine();

			if(line == null){
				continue;
			}

			String word = line.trim();

			dictionary.addWord(word, frequency);

			i++;
		}

		br.close();

		br = new BufferedReader(new InputStreamReader(names, "UTF8"));

		while(br.ready()){
			String word = br.readLine().trim();

			dictionary.addWord(word, 5);
		}

		br.close();
	}

	/**
	 * equals and hashCode use the sentence, but TreeSet relies on compareTo, which uses only
	 * error, so two candidates with the same error count as one.
	 */
	private class SentenceCheck implements Comparable{
		int error = 0;
		String sentence;

		SentenceCheck(int e, String s){
			error = e;
			sentence = s;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof SentenceCheck && ((SentenceCheck) obj).sentence.equals(sentence);
		}

		@Override
		public int hashCode() {
			return sentence.hashCode();
		}

		@Override
		public int compareTo(Object o) {
			if(!(o instanceof SentenceCheck)){
				return Integer.MIN_VALUE;
			}

			SentenceCheck other = (SentenceCheck) o;

			return error - other.error;
		}
	}
}
