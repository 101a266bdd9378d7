package ai.grazie.rules.common;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** Helpers for composing rule messages. */
@NullMarked
public final class MessageUtil {
  private MessageUtil() {}

  /**
   * The items as a coordinated phrase: all but the last joined by {@code separator}, the last attached by
   * {@code lastSeparator}; {@code ("a", "b", "c"), ", ", " or "} gives "a, b or c".
   */
  public static String coordinate(List<String> items, String separator, String lastSeparator) {
    // With fewer than two items there is no last separator: an empty list gives "" and a single
    // item is returned as it is.
    if (items.size() < 2) return String.join("", items);
    return String.join(separator, items.subList(0, items.size() - 1)) + lastSeparator + items.getLast();
  }
}
