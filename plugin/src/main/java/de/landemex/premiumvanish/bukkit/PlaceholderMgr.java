package de.landemex.premiumvanish.bukkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Replaces placeholders in messages. An advanced placeholder wraps a part of a message, e.g.
 * [special]text|hover|command|run[/special].
 */
public class PlaceholderMgr {

    private static final Pattern ANY_ADVANCED = Pattern.compile("\\[(\\w+)].*?\\[/\\1]", Pattern.DOTALL);

    public PlaceholderMgr(PremiumVanish plugin) {
    }

    public interface AdvancedPlaceholderConverter {
        String convert(String part);
    }

    /**
     * Translates colour codes, then replaces each placeholder in data by the value after it.
     */
    public String replacePlaceholders(String message, Object... data) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        for (int i = 0; i + 1 < data.length; i += 2) {
            message = message.replace(String.valueOf(data[i]), String.valueOf(data[i + 1]));
        }
        return message;
    }

    public static boolean containsAnyAdvancedPlaceholder(String message) {
        return ANY_ADVANCED.matcher(message).find();
    }

    public static boolean containsThatAdvancedPlaceholder(String message, String placeholder) {
        return pattern(placeholder).matcher(message).find();
    }

    public static String replaceAdvancedPlaceholder(String message, String placeholder,
                                                    AdvancedPlaceholderConverter converter) {
        Matcher matcher = pattern(placeholder).matcher(message);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(converter.convert(matcher.group(1))));
        }
        return matcher.appendTail(result).toString();
    }

    /**
     * Keeps the visible text, i.e. the content up to the first pipe not escaped as "\|".
     */
    public static String stripThatAdvancedPlaceholder(String message, String placeholder) {
        return replaceAdvancedPlaceholder(message, placeholder,
                part -> part.split("(?<!\\\\)\\|")[0].replace("\\|", "|"));
    }

    /**
     * Returns the text before the first such placeholder, its converted content and the text
     * after it, or null without one.
     */
    public static String[] getReplacedAdvancedPlaceholderMessageParts(String message, String placeholder,
                                                                      AdvancedPlaceholderConverter converter) {
        Matcher matcher = pattern(placeholder).matcher(message);
        if (!matcher.find()) return null;
        return new String[]{message.substring(0, matcher.start()), converter.convert(matcher.group(1)),
                message.substring(matcher.end())};
    }

    private static Pattern pattern(String placeholder) {
        return Pattern.compile("\\[" + Pattern.quote(placeholder) + "](.*?)\\[/" + Pattern.quote(placeholder) + "]",
                Pattern.DOTALL);
    }
}
