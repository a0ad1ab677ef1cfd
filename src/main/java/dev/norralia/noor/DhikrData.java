/*
 * Supplies the phrase shown by dhikr reminders, picked at random from a fixed list, never the same
 * one twice in a row.
 */
package dev.norralia.noor;

import java.util.Random;

/** Offline Azkar list used by the reminders. */
final class DhikrData {
  private static final String[] ITEMS = {
    "سبحان الله",
    "الحمد لله",
    "الله أكبر",
    "لا إله إلا الله",
    "أستغفر الله",
    "أستغفر الله وأتوب إليه",
    "سبحان الله وبحمده",
    "سبحان الله العظيم",
    "لا حول ولا قوة إلا بالله",
    "سبحان الله والحمد لله ولا إله إلا الله والله أكبر",
    "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير",
    "اللهم صل\u0650\u0651 وسلم على نبينا محمد",
    "لا إله إلا أنت سبحانك إني كنت من الظالمين",
    "حسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم",
    "اللهم إني أسألك العفو والعافية",
    "سبحان الله وبحمده، عدد خلقه، ورضا نفسه، وزنة عرشه، ومداد كلماته"
  };

  private static final Random RND = new Random();
  /**
   * Index of the previous pick, starting at -1 so the first draw is never adjusted; synchronized
   * next guards it across threads.
   */
  private static int last = -1;

  private DhikrData() {}

  static synchronized String next() {
    int i = RND.nextInt(ITEMS.length);
    // A repeat of the previous pick moves on to the following item, wrapping at the end (15
    // becomes 0). That item thus gets twice the usual chance.
    if (i == last) i = (i + 1) % ITEMS.length;
    last = i;
    return ITEMS[i];
  }
}
