/*
 * Plain JUnit tests, with no Android runtime, for the agenda's rules. Journal and Demo are fed
 * JSON commands built by Task's own methods (check, put, share, delete) against documents made by
 * document(). The tests also cover how ConnectionIssue classifies status codes and exceptions, how
 * PlanImport.preview picks steps, and the dates on which a Task repeats. owned() and repeating()
 * fix every Task constructor argument except the ones a case varies.
 */
package es.branelor.widgets.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The outbox, demo server, error, plan and repetition rules the agenda jobs rest on. */
public class AgendaRulesTest {
  private static final LocalDate DAY = LocalDate.of(2026, 3, 2); // a Monday

  /**
   * The shape Journal reads: schema 1, the account, a user map with a and b, and each task's
   * encode() output.
   */
  private static JSONObject document(String account, Task... tasks) {
    JSONArray list = new JSONArray();
    for (Task task : tasks) list.put(task.encode());
    return Json.obj("schema", 1, "account", account,
        "users", Json.obj("a", "Ana", "b", "Beto"), "tasks", list);
  }

  /**
   * A one-off task on DAY owned by a, whose id and title are both the given title, at the given
   * version.
   */
  private static Task owned(String title, int version) {
    return new Task(title, title, DAY.toString(), "", "once", 0, "", "a", "", version, Set.of(), Set.of());
  }

  @Test public void acceptShrinksTheOutboxOnlyByTheSentHead() {
    Task task = owned("t", 1);
    Journal journal = new Journal(document("a", task));
    JSONObject first = task.check(DAY, true), second = task.check(DAY, false);
    journal.add(first);
    journal.add(second);
    // Accepting a batch that doesn't start with the oldest queued command throws
    // IllegalStateException and leaves both commands queued.
    assertThrows(IllegalStateException.class, () -> journal.accept(document("a", task), List.of(second)));
    assertEquals(2, journal.count());
    // A document for another account throws SecurityException before anything is dropped, since
    // the next accept still finds first at the head.
    assertThrows(SecurityException.class, () -> journal.accept(document("b", task), List.of(first)));
    journal.accept(document("a", task), List.of(first));
    assertEquals(List.of(second), journal.batch());
  }

  @Test public void conflictNamesTheFirstRejectedCommandAndDiscardEditsDropsIt() throws Exception {
    Task mine = owned("mine", 2);
    Task theirs = new Task("theirs", "theirs", DAY.toString(), "", "once", 0, "", "b", "a", 1,
        Set.of(), Set.of());
    Journal journal = new Journal(document("a", mine, theirs));
    journal.add(mine.put("nuevo", DAY.toString(), "", "once", 0));
    // The share gets base 3 because the put queued before it takes mine from version 2 to 3; with
    // bases that chain like this, conflict() stays empty.
    journal.add(mine.share("b").put("base", 3));
    assertEquals("", journal.conflict());
    // Once an edit and a delete for theirs, which b owns, are queued, conflict() names theirs, and
    // the local copy still has owner b.
    journal.add(theirs.put("editada", DAY.toString(), "", "once", 0));
    journal.add(journal.tasks().get("theirs").delete());
    assertEquals("theirs", journal.conflict());
    assertEquals("b", journal.tasks().get("theirs").owner());
    journal.discardEdits("theirs");
    // This put is built from version 1 of mine, older than the version the journal holds, so mine
    // becomes the conflict.
    journal.add(owned("mine", 1).put("viejo", DAY.toString(), "", "once", 0));
    assertEquals("mine", journal.conflict());
    journal.discardEdits("mine");
    // Discarding both ids leaves count() at 0, so every queued command belonged to one of them.
    assertEquals(0, journal.count());
    // A raw check on theirs for the next day, which carries no base, is still reported as a
    // conflict.
    journal.add(Json.obj("key", "k", "op", "check", "id", "theirs", "day", DAY.plusDays(1).toString(), "done", true));
    assertEquals("theirs", journal.conflict());
  }

  @Test public void demoChecksOwnershipVersionsAndReplays() {
    Demo demo = new Demo("");
    Task task = Task.create("Compartida", DAY.toString(), Demo.A);
    // A creates the task; B sees no tasks until A shares it, and then sees one.
    demo.exchange(Demo.A, List.of(task.put("Compartida", DAY.toString(), "", "once", 0)));
    JSONObject share = Json.obj("key", "s", "op", "share", "id", task.id(), "base", 1, "with", Demo.B);
    assertEquals(0, demo.exchange(Demo.B, List.of()).optJSONArray("tasks").length());
    demo.exchange(Demo.A, List.of(share));
    assertEquals(1, demo.exchange(Demo.B, List.of()).optJSONArray("tasks").length());
    // B, who only has the task shared, may not delete it.
    assertThrows(SecurityException.class, () -> demo.exchange(Demo.B, List.of(
        Json.obj("key", "d", "op", "delete", "id", task.id(), "base", 2))));
    JSONObject check = Json.obj("key", "c", "op", "check", "id", task.id(), "day", DAY.toString(), "done", true);
    demo.exchange(Demo.B, List.of(check));
    JSONObject uncheck = Json.obj("key", "c", "op", "check", "id", task.id(), "day", DAY.toString(), "done", false);
    // The same key again is a replay and is skipped.
    Demo reloaded = new Demo(demo.save());
    // The state rebuilt from save() keeps the used keys: the uncheck reuses key c and is skipped,
    // so DAY is still completed.
    JSONObject seen = reloaded.exchange(Demo.B, List.of(uncheck)).optJSONArray("tasks").optJSONObject(0);
    assertEquals(DAY.toString(), seen.optJSONArray("completed").optString(0));
    assertThrows(IllegalStateException.class, () -> reloaded.exchange(Demo.A, List.of(
        Json.obj("key", "x", "op", "share", "id", task.id(), "base", 1, "with", ""))));
    // An account the demo doesn't know throws SecurityException even with an empty batch.
    assertThrows(SecurityException.class, () -> reloaded.exchange("otra", List.of()));
  }

  @Test public void connectionIssuesAreClassified() {
    assertEquals(ConnectionIssue.AUTH, ConnectionIssue.http(401));
    assertEquals(ConnectionIssue.FORBIDDEN, ConnectionIssue.http(403));
    assertEquals(ConnectionIssue.INSTALL, ConnectionIssue.http(404));
    assertEquals(ConnectionIssue.INSTALL, ConnectionIssue.http(410));
    // A 200 is classified as FORMAT, not as success, and a redirect as SERVICE.
    assertEquals(ConnectionIssue.FORMAT, ConnectionIssue.http(200));
    assertEquals(ConnectionIssue.SERVICE, ConnectionIssue.http(302));
    assertEquals(ConnectionIssue.AUTH, ConnectionIssue.from(new AgendaHttp.Failure(401)));
    assertEquals(ConnectionIssue.NETWORK, ConnectionIssue.from(new IOException()));
    // from() sorts exceptions by type, matching what the rules above throw: the SecurityException
    // of a foreign account becomes ACCOUNT and the IllegalStateException of a bad batch becomes
    // LOCAL.
    assertEquals(ConnectionIssue.ACCOUNT, ConnectionIssue.from(new SecurityException()));
    assertEquals(ConnectionIssue.FORMAT, ConnectionIssue.from(new IllegalArgumentException()));
    assertEquals(ConnectionIssue.LOCAL, ConnectionIssue.from(new IllegalStateException()));
    assertTrue(ConnectionIssue.ACCOUNT.deniesAccess());
    assertFalse(ConnectionIssue.NETWORK.deniesAccess());
  }

  @Test public void planImportSkipsKnownAndRepeatedReferencesAndClosedSteps() {
    Task known = new Task("k", "Ya está", "", "", "once", 0, "plan:s1", "a", "", 1, Set.of(), Set.of());
    // s1 is skipped because known already holds plan:s1; step 7 is numeric yet yields plan:7 with
    // its title trimmed; its item "7" repeats that reference, item i is done, and neither s3,
    // which has no done field, nor its item is taken.
    JSONObject plan = Json.parse("{\"steps\":[{\"id\":\"s1\",\"text\":\"Uno\",\"done\":false},"
        + "{\"id\":7,\"text\":\" Dos \",\"done\":false,\"items\":[{\"id\":\"7\",\"text\":\"Otra\",\"done\":false},"
        + "{\"id\":\"i\",\"text\":\"Hecho\",\"done\":true}]},"
        + "{\"id\":\"s3\",\"text\":\"Cerrado\",\"items\":[{\"id\":\"j\",\"text\":\"Nunca\",\"done\":false}]}]}");
    List<Task> staged = PlanImport.preview(plan, "a", List.of(known));
    assertEquals(1, staged.size());
    assertEquals("Dos", staged.get(0).title());
    assertEquals("plan:7", staged.get(0).external());
    // The preview is repeatable: the same input gives an equal list.
    assertEquals(staged, PlanImport.preview(plan, "a", List.of(known)));
    // A step id containing a space is rejected.
    assertThrows(IllegalArgumentException.class, () -> PlanImport.preview(
        Json.parse("{\"steps\":[{\"id\":\"a b\",\"text\":\"x\",\"done\":false}]}"), "a", List.of()));
  }

  private static Task repeating(String rule, String start, int days, Set<String> excluded) {
    return new Task("r", "r", start, "", rule, days, "", "a", "", 1, Set.of(), excluded);
  }

  @Test public void occurrencesFollowTheRepeatRules() {
    // With days 17, the task falls on DAY, a Monday, and on the Friday after it, but not on the
    // Tuesday.
    Task weekly = repeating("weekly", DAY.toString(), 17, Set.of(DAY.plusDays(7).toString()));
    assertTrue(weekly.occurs(DAY));
    assertTrue(weekly.occurs(DAY.plusDays(4)));
    assertFalse(weekly.occurs(DAY.plusDays(1)));
    // DAY plus seven is in the excluded set, and DAY minus seven comes before the start.
    assertFalse(weekly.occurs(DAY.plusDays(7)));
    assertFalse(weekly.occurs(DAY.minusDays(7)));
    // A monthly task from the 31st skips a month that has no 31st rather than moving to its last
    // day, and it comes back on the next 31st.
    Task monthly = repeating("monthly", "2026-01-31", 0, Set.of());
    assertFalse(monthly.occurs(LocalDate.of(2026, 2, 28)));
    assertTrue(monthly.occurs(LocalDate.of(2026, 3, 31)));
    // A yearly task from February 29 skips a year without that day and returns in the next leap
    // year.
    Task yearly = repeating("yearly", "2024-02-29", 0, Set.of());
    assertFalse(yearly.occurs(LocalDate.of(2027, 2, 28)));
    assertTrue(yearly.occurs(LocalDate.of(2028, 2, 29)));
    Task undated = repeating("once", "", 0, Set.of());
    // An undated task occurs for the null day, the key on(null) uses, and not on DAY.
    assertTrue(undated.occurs(null));
    assertFalse(undated.occurs(DAY));
    // Skipping a task that happens once is refused, and so is a time given without a date.
    assertThrows(IllegalArgumentException.class, () -> owned("t", 1).skip(DAY));
    assertThrows(IllegalArgumentException.class, () -> owned("t", 1).put("x", "", "10:00", "once", 0));
  }
}
