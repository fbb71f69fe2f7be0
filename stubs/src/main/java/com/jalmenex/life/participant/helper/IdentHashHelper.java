// Stand-in for the platform's API: participant helper computing a person's identity hash.
package com.jalmenex.life.participant.helper;

import com.jalmenex.life.shared.cdm.Person;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Identity hash of a person: hex SHA-256 over the normalised given name, family name and date of
 * birth (and those of a second person, e.g. the treated person, when given). Returns "" when the
 * first person lacks one of these values.
 */
public final class IdentHashHelper {

    private IdentHashHelper() {
    }

    public static String getIdentHash(Person person, Person secondPerson) {
        String first = identity(person);
        if (first.isEmpty()) {
            return "";
        }
        String second = identity(secondPerson);
        String text = second.isEmpty() ? first : first + "#" + second;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String identity(Person p) {
        if (p == null || isBlank(p.getGivenName()) || isBlank(p.getFamilyName()) || p.getDateOfBirth() == null) {
            return "";
        }
        return normalize(p.getGivenName()) + "|" + normalize(p.getFamilyName()) + "|" + p.getDateOfBirth();
    }

    private static String normalize(String s) {
        String n = Normalizer.normalize(s.trim(), Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
        return n.replaceAll("\\s+", " ");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
