/**
 * Supplies the story text as numbered lines of at most about twenty characters each, grouped in
 * blocks of five that share one speaker. Each block begins at a multiple of five, and only that
 * first line sets speaker (a value from 0 to 4). The other four lines leave speaker unchanged, so
 * a caller must fetch a block's first line before the rest to read the right speaker; for example,
 * fetching 7 straight after 3 still reports speaker 0. getLine returns null for any number outside
 * 0 to 109.
 */
public final class Dialogue {
	private static String currentLine = null;
	public static int speaker = 0;

	public static String getLine(int i) {
		currentLine = null;
		switch(i) {
		case 0:
			currentLine = "Thank you honourable";
			speaker = 0;
			break;
		case 1:
			currentLine = "senseis for allowing me";
			break;
		case 2:
			currentLine = "to train under you. I";
			break;
		case 3:
			currentLine = "will try my hardest to";
			break;
		case 4:
			currentLine = "become a Ninja Master.";
			break;
		case 5:
			currentLine = "Before you can even";
			speaker = 1;
			break;
		case 6:
			currentLine = "think of becoming a";
			break;
		case 7:
			currentLine = "Master, you must first";
			break;
		case 8:
			currentLine = "pass your Chuunin";
			break;
		case 9:
			currentLine = "training. Let's begin.";
			break;
		case 10:
			currentLine = "Excellent! You";
			speaker = 1;
			break;
		case 11:
			currentLine = "have done better";
			break;
		case 12:
			currentLine = "than many of the";
			break;
		case 13:
			currentLine = "ninjas we four";
			break;
		case 14:
			currentLine = "have taught!";
			break;
		case 15:
			currentLine = ".... Hmmm ....";
			speaker = 2;
			break;
		case 16:
			currentLine = "I've seen better.";
			break;
		case 17:
			currentLine = "Let's see if you";
			break;
		case 18:
			currentLine = "will survive a";
			break;
		case 19:
			currentLine = "real test...";
			break;
		case 20:
			currentLine = "... 'You are too";
			speaker = 2;
			break;
		case 21:
			currentLine = "tiny to be a";
			break;
		case 22:
			currentLine = "ninja' ... I";
			break;
		case 23:
			currentLine = "made a mistake.";
			break;
		case 24:
			currentLine = "I was wrong.";
			break;
		case 25:
			currentLine = "I told you he";
			speaker = 1;
			break;
		case 26:
			currentLine = "has what it takes.";
			break;
		case 27:
			currentLine = "The next set of";
			break;
		case 28:
			currentLine = "tests will be even";
			break;
		case 29:
			currentLine = "harder though...";
			break;
		case 30:
			currentLine = "Tiny, I am sensei";
			speaker = 3;
			break;
		case 31:
			currentLine = "Lao. I will teach";
			break;
		case 32:
			currentLine = "you the Ninja";
			break;
		case 33:
			currentLine = "Techniques of";
			break;
		case 34:
			currentLine = "the Kages...";
			break;
		case 35:
			currentLine = "..An 'A' Rank?!..";
			speaker = 2;
			break;
		case 36:
			currentLine = "...";
			break;
		case 37:
			currentLine = "...But the only";
			break;
		case 38:
			currentLine = "person ever to do";
			break;
		case 39:
			currentLine = "that was...";
			break;
		case 40:
			currentLine = "...Me. Tiny, we";
			speaker = 4;
			break;
		case 41:
			currentLine = "finally meet. I am";
			break;
		case 42:
			currentLine = "Sensei Lee, Master";
			break;
		case 43:
			currentLine = "Ninja of this";
			break;
		case 44:
			currentLine = "Tribe...";
			break;
		case 45:
			currentLine = "You have worked";
			speaker = 4;
			break;
		case 46:
			currentLine = "very hard and";
			break;
		case 47:
			currentLine = "you've surpassed";
			break;
		case 48:
			currentLine = "all of your";
			break;
		case 49:
			currentLine = "senseis.";
			break;
		case 50:
			currentLine = "For this reason,";
			speaker = 4;
			break;
		case 51:
			currentLine = "you are now";
			break;
		case 52:
			currentLine = "given the rank";
			break;
		case 53:
			currentLine = "of Ninja Master.";
			break;
		case 54:
			currentLine = "..My own rank..";
			break;
		case 55:
			currentLine = "There is however,";
			speaker = 4;
			break;
		case 56:
			currentLine = "no time to";
			break;
		case 57:
			currentLine = "celebrate...";
			break;
		case 58:
			currentLine = "Dark times";
			break;
		case 59:
			currentLine = "are upon us.";
			break;
		case 60:
			currentLine = "An old evil,";
			speaker = 1;
			break;
		case 61:
			currentLine = "one that only";
			break;
		case 62:
			currentLine = "you can stop,";
			break;
		case 63:
			currentLine = "has awakened";
			break;
		case 64:
			currentLine = "in the forest..";
			break;
		case 65:
			currentLine = "Well Done, Tiny!";
			speaker = 1;
			break;
		case 66:
			currentLine = "You have passed";
			break;
		case 67:
			currentLine = "all of the tests";
			break;
		case 68:
			currentLine = "with an overall";
			break;
		case 69:
			currentLine = "'B' ranking..";
			break;
		case 70:
			currentLine = "Unfortunately,";
			speaker = 2;
			break;
		case 71:
			currentLine = "we cannot rank";
			break;
		case 72:
			currentLine = "you as a Master.";
			break;
		case 73:
			currentLine = "This requires an";
			break;
		case 74:
			currentLine = "overall 'A' rank.";
			break;
		case 75:
			currentLine = "But it does not";
			speaker = 3;
			break;
		case 76:
			currentLine = "matter. Our duty";
			break;
		case 77:
			currentLine = "was to train you";
			break;
		case 78:
			currentLine = "to face the dark";
			break;
		case 79:
			currentLine = "times ahead..";
			break;
		case 80:
			currentLine = "I thought you";
			speaker = 2;
			break;
		case 81:
			currentLine = "were capable";
			break;
		case 82:
			currentLine = "of a higher";
			break;
		case 83:
			currentLine = "rank than a";
			break;
		case 84:
			currentLine = "'C'.. Oh well.";
			break;
		case 85:
			currentLine = "To be given";
			speaker = 3;
			break;
		case 86:
			currentLine = "the rank of";
			break;
		case 87:
			currentLine = "Ninja Master,";
			break;
		case 88:
			currentLine = "few can obtain";
			break;
		case 89:
			currentLine = "this....";
			break;
		case 90:
			currentLine = "Don't worry";
			speaker = 1;
			break;
		case 91:
			currentLine = "about that.";
			break;
		case 92:
			currentLine = "My vision is";
			break;
		case 93:
			currentLine = "about to";
			break;
		case 94:
			currentLine = "come true.";
			break;
		case 95:
			currentLine = "A 'D' rank?";
			speaker = 2;
			break;
		case 96:
			currentLine = "I knew you";
			break;
		case 97:
			currentLine = "were just";
			break;
		case 98:
			currentLine = "an average";
			break;
		case 99:
			currentLine = "ninja...";
			break;
		case 100:
			currentLine = "Tiny, at least";
			speaker = 3;
			break;
		case 101:
			currentLine = "you were able to";
			break;
		case 102:
			currentLine = "pass all of the";
			break;
		case 103:
			currentLine = "tests we set for";
			break;
		case 104:
			currentLine = "you...";
			break;
		case 105:
			currentLine = "Yes, Tiny, there";
			speaker = 1;
			break;
		case 106:
			currentLine = "are now more";
			break;
		case 107:
			currentLine = "important things";
			break;
		case 108:
			currentLine = "for you to be";
			break;
		case 109:
			currentLine = "concerned about...";
			break;
			
			
		}
		
		return currentLine;
	}
}
