package com.telvilix.util;

import com.nulabinc.zxcvbn.Zxcvbn;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Generates random passwords from a restricted character set, with minimum counts per
 * character class.
 */
public class PasswordGenerator
{
    private static final String FULL_KEY = "full";
    /**
     * This must stay the union of the four class sets. Characters drawn from it are mapped back to
     * a class by searching those sets, and a character found in none would not reduce any required
     * count.
     */
    private static final String FULL_SET = "abcdefgijkmnopqrstwxyz23456789!@#$.+ABCDEFGHJKLMNPQRSTWXYZ";
    private static final String LCASE_KEY = "lcase";
    private static final String LOWERCASE_CHARS = "abcdefgijkmnopqrstwxyz";
    private static final String NUMERIC_CHARS = "23456789";
    private static final String NUMERIC_KEY = "num";
    private static final String SPECIAL_CHARS = "!@#$.+";
    private static final String SPECIAL_KEY = "spec";
    private static final String UCASE_KEY = "ucase";
    private static final String UPPERCASE_CHARS = "ABCDEFGHJKLMNPQRSTWXYZ";

    /**
     * Generates a password.
     *
     * @return Returns a password.
     */
    public static String generate()
    {
        // zxcvbn scores run from 0 to 4, so 4 asks for the strongest rating. The overload below
        // retries until the score is met, so a value above 4 never returns.
        return generate(4);
    }

    /**
     * Generates a password meeting zxcvbn score.
     *
     * @param score The minimum zxcvbn score the password must meet.
     * @return Returns a password.
     */
    public static String generate(int score)
    {
        Zxcvbn strengthMeter = new Zxcvbn();
        String password;

        do {
            // Each attempt has 12 to 16 characters, at least one from each class, and no repeated
            // character.
            password = generate(12, 16, 1, 1, 1, 1, false);
        } while (strengthMeter.measure(password).getScore() < score);
        
        return password;
    }

    /**
     * Generates a password.
     *
     * @param minLength The minimum length of the password.
     * @param maxLength The maximum length of the password.
     * @param minLowercase The minimum number of lowercase characters in the password.
     * @param minUppercase The minimum number of uppercase characters in the password.
     * @param minNumeric The minimum number of numeric characters in the password.
     * @param minSpecial The minimum number of special characters in the password.
     * @param duplicates Whether duplicate characters are permitted.
     * @return Returns a password.
     */
    public static String generate(int minLength, int maxLength, int minLowercase, int minUppercase,
            int minNumeric, int minSpecial, boolean duplicates)
    {
        Map<String,Integer> requiredCharCounts = new HashMap<>();

        if (minLowercase > 0)
            requiredCharCounts.put(LCASE_KEY, minLowercase);

        if (minUppercase > 0)
            requiredCharCounts.put(UCASE_KEY, minUppercase);

        if (minNumeric > 0)
            requiredCharCounts.put(NUMERIC_KEY, minNumeric);

        if (minSpecial > 0)
            requiredCharCounts.put(SPECIAL_KEY, minSpecial);

        Random randomizer = new SecureRandom();
        char[] password;
        
        // Example: 12 and 16 give nextInt(5) + 12, a length from 12 to 16 inclusive. When
        // minLength is not below maxLength, minLength is used as is.
        if (minLength < maxLength)
            password = new char[randomizer.nextInt(maxLength - minLength + 1) + minLength];
        else
            password = new char[minLength];
        
        String charSetKey = "";
        String charSet;

        for (int i = 0; i < password.length; i++) {
            // sum is the number of required characters still owed, recomputed for each position.
            int sum = 0;

            for (Integer value: requiredCharCounts.values())
                sum += value;

            // Once the remaining length only fits the required characters, pick from a required set.
            if (sum >= password.length - i) {
                // The pick is uniform among the classes still owed characters. The map cannot be
                // empty here, because sum would then be 0 and below the remaining length.
                int index = randomizer.nextInt(requiredCharCounts.keySet().size());
                int counter = -1;

                for (String charSetUsedKey: requiredCharCounts.keySet()) {
                    counter++;

                    if (counter == index) {
                        charSetKey = charSetUsedKey;
                        break;
                    }
                }

                if (LCASE_KEY.equals(charSetKey))
                    charSet = LOWERCASE_CHARS;
                else if (UCASE_KEY.equals(charSetKey))
                    charSet = UPPERCASE_CHARS;
                else if (NUMERIC_KEY.equals(charSetKey))
                    charSet = NUMERIC_CHARS;
                else if (SPECIAL_KEY.equals(charSetKey))
                    charSet = SPECIAL_CHARS;
                else
                    charSet = FULL_KEY;
            } else {
                charSetKey = FULL_KEY;
                charSet = FULL_SET;
            }

            char c = charSet.charAt(randomizer.nextInt(charSet.length()));

            if (duplicates) {
                 password[i] = c;
            } else {
                // Without duplicates, a repeated character is redrawn for the same position.
                // Unfilled positions hold '\0', which no set contains. The total length and each
                // class's required count must fit the distinct characters available (58 in all),
                // or the redraw never ends.
                String str = new String(password);

                if (str.indexOf(c) != -1) {
                    // This offsets the loop increment so the same position is retried.
                    i--;
                    continue;
                } else {
                    password[i] = c;
                }
            }

            // A character drawn from the full set still counts toward its class. Example: an 'a'
            // drawn freely while one lowercase character is owed clears the lowercase requirement.
            if (sum > 0) {
                if (charSetKey.equals(FULL_KEY) && LOWERCASE_CHARS.indexOf(c) != -1)
                    charSetKey = LCASE_KEY;

                if (charSetKey.equals(FULL_KEY) && UPPERCASE_CHARS.indexOf(c) != -1)
                    charSetKey = UCASE_KEY;

                if (charSetKey.equals(FULL_KEY) && NUMERIC_CHARS.indexOf(c) != -1)
                    charSetKey = NUMERIC_KEY;

                if (charSetKey.equals(FULL_KEY) && SPECIAL_CHARS.indexOf(c) != -1)
                    charSetKey = SPECIAL_KEY;

                if (requiredCharCounts.containsKey(charSetKey)) {
                    int value = requiredCharCounts.get(charSetKey);

                    value--;

                    // A class is removed at zero so that sum and the random pick cover only the
                    // classes still owed.
                    if (value == 0) {
                        requiredCharCounts.remove(charSetKey);
                    } else {
                        requiredCharCounts.put(charSetKey, value);
                    }
                }
            }
        }

        return new String(password);
    }

    /**
     * Generates a password in compliance with special JSW camera restrictions.
     *
     * @return Returns a password.
     */
    public static String generateJSWCameraPassword()
    {
        // Exactly 8 characters, all uppercase and distinct. The 8 required characters fill every
        // position, so each one comes from the uppercase set.
        return generate(8, 8, 0, 8, 0, 0, false);
    }

    private PasswordGenerator()
    {
        // Private constructor to prevent instantiation.
    }
}
