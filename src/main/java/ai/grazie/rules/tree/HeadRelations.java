package ai.grazie.rules.tree;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.NullMarked;

/**
 * Interns dependency relation names as {@code short} ids, so that trees store them compactly.
 * The known relations (Universal Dependencies labels with the subtypes the rules use, and the flat tree's "flat_dep")
 * get fixed ids; other labels coming from a parser or a serialized tree are added on first sight.
 */
@NullMarked
final class HeadRelations {
  /**
   * The list order fixes the ids: "root" is 0, and inserting or reordering entries shifts every
   * later id. A copy-on-write list lets name() read without the lock while internDynamic appends.
   */
  private static final List<String> names = new CopyOnWriteArrayList<>(List.of(
    "root", "punct", "flat_dep",
    "acl", "acl:relcl", "advcl", "advcl:relcl", "advmod", "amod", "appos", "aux", "aux:pass", "case", "cc", "cc:preconj",
    "ccomp", "clausal_comp", "clf", "compound", "compound:prt", "conj", "cop", "csubj", "csubj:outer", "csubj:pass", "dep",
    "det", "det:poss", "det:predet", "discourse", "dislocated", "expl", "expl:pv", "fixed", "flat", "flat:foreign",
    "flat:name", "flat:range", "flat:title", "goeswith", "iobj", "list", "mark", "nmod", "nmod:npmod", "nmod:poss",
    "nmod:tmod", "nsubj", "nsubj:outer", "nsubj:pass", "nummod", "nummod:gov", "obj", "obl", "obl:agent", "obl:npmod",
    "obl:tmod", "orphan", "parataxis", "parataxis:discourse", "reparandum", "vocative", "xcomp", "xcomp:pred"
  ));
  /**
   * Lookups run without the lock; only new registrations take it.
   */
  private static final Map<String, Short> ids = new ConcurrentHashMap<>();

  static {
    for (int i = 0; i < names.size(); i++) {
      ids.put(names.get(i), (short) i);
    }
  }

  private HeadRelations() {}

  /** The id of a relation the code itself names; falls back to {@link #internDynamic} for a name outside the known list. */
  static short internKnown(String rel) {
    Short id = ids.get(rel);
    return id != null ? id : internDynamic(rel);
  }

  /** The id of any relation label, registering it if it's new. */
  static short internDynamic(String rel) {
    Short id = ids.get(rel);
    // Fast path: a known label needs no locking.
    if (id != null) return id;
    synchronized (names) {
      // Checked again under the lock, so two threads registering the same new label get the same
      // id.
      id = ids.get(rel);
      if (id == null) {
        // Ids must fit a short. The last id handed out is Short.MAX_VALUE (32767); registering the
        // 32769th name throws instead of wrapping to a negative id.
        if (names.size() > Short.MAX_VALUE) throw new IllegalStateException("Too many distinct relations, can't add " + rel);
        id = (short) names.size();
        // The name is added before the id is published, so any thread that finds the id can
        // already resolve its name.
        names.add(rel);
        ids.put(rel, id);
      }
      return id;
    }
  }

  static String name(short id) {
    // The id must come from internKnown or internDynamic; any other value is out of the list's
    // range.
    return names.get(id);
  }
}
