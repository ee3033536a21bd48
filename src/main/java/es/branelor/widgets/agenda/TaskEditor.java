/*
 * Builds and runs the dialog for creating, editing and deleting one agenda task. The constructor
 * copies the task's date, time, weekday mask and share recipient into editable fields, or starts a
 * new task keyed from the tapped day. open builds the form and wires its controls, and each
 * control change updates those fields and calls refresh to redraw the labels and weekday buttons.
 * save turns the form into put and share requests, and confirmDelete turns a choice into skip or
 * delete requests. Both queue their requests on the activity's store under the session captured at
 * construction.
 */
package es.branelor.widgets.agenda;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class TaskEditor {
    /**
     * Single-letter labels for Monday through Sunday; index i matches bit 1 << i of a weekday mask
     * and DayOfWeek.of(i + 1).
     */
    static final String[] DAYS = {"L", "M", "X", "J", "V", "S", "D"};
    /**
     * Shown in the spinner by position; ruleLabel and the spinner both rely on this order matching
     * Task.RULES, with weekly at position 2.
     */
    private static final String[] RULE_NAMES = {"Una vez", "Cada día", "Cada semana", "Cada mes", "Cada año"};

    private final AgendaActivity activity;
    private final Journal journal;
    /**
     * Session at construction; later saves and deletes compare against it and do nothing once the
     * store's session differs.
     */
    private final String bound;
    private final Task task;
    /**
     * Day the editor was opened for; the checks in confirmDelete and save allow it to be null.
     */
    private final LocalDate occurrence;
    private LocalDate date;
    private String time;
    /**
     * Weekday bitmask being edited; it is kept while another rule is chosen but only saved for
     * weekly rules.
     */
    private int mask;
    private String recipient;
    private EditText title;
    private CheckBox undated;
    private TextView dateButton, timeButton, sharing;
    private Spinner rules;
    private LinearLayout weekdays;

    static String ruleLabel(Task task) {
        if (!"weekly".equals(task.repeat())) {
            return RULE_NAMES[Arrays.asList(Task.RULES).indexOf(task.repeat())];
        }
        // Weekly rules list the chosen days in week order, e.g. days 5 (bits 0 and 2) gives "L X";
        // trim drops the trailing space.
        StringBuilder days = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if ((task.days() & 1 << day) != 0) {
                days.append(DAYS[day]).append(" ");
            }
        }
        return days.toString().trim();
    }

    TaskEditor(AgendaActivity activity, Task task, LocalDate occurrence) {
        this.activity = activity;
        journal = activity.store.current();
        bound = activity.store.session();
        this.task = task == null ? Task.create("", Task.key(occurrence), journal.account) : task;
        this.occurrence = occurrence;
        // Undated tasks start from today so the date button has a value if the user unticks Sin
        // fecha.
        date = this.task.date().isEmpty() ? Task.today() : LocalDate.parse(this.task.date());
        time = this.task.time();
        // With no stored weekdays the mask defaults to the start date's own day, so switching to
        // weekly already has one day chosen.
        mask = this.task.days() == 0 ? Task.bit(date) : this.task.days();
        recipient = this.task.shared();
    }

    void open() {
        LinearLayout form = activity.column();
        form.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(6));
        title = new EditText(activity);
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        title.setSingleLine(true);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});
        title.setHint("Título");
        title.setText(task.title());
        title.setSelection(title.length());
        title.setSaveEnabled(false);
        title.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        activity.add(form, title, -1, 56, 0);

        undated = new CheckBox(activity);
        undated.setText("Sin fecha");
        undated.setChecked(task.date().isEmpty());
        activity.add(form, undated, -1, 45, 2);
        LinearLayout schedule = activity.column();
        activity.add(form, schedule, -1, -2, 0);
        LinearLayout whenRow = activity.row();
        activity.add(schedule, whenRow, -1, 45, 2);
        dateButton = activity.button("", false, () -> activity.pickDate(date, selected -> {
            // The mask follows the date only while it still holds just the old date's day, e.g.
            // Monday-only becomes Thursday-only when the date moves to a Thursday, but a
            // Monday-and-Friday mask is left alone.
            if (mask == Task.bit(date)) {
                mask = Task.bit(selected);
            }
            date = selected;
            refresh();
        }));
        timeButton = activity.button("", false, () -> {
            // With no time set the picker opens at 09:00; LocalTime.toString stores the pick as
            // HH:mm, e.g. 14:05.
            LocalTime initial = time.isEmpty() ? LocalTime.of(9, 0) : LocalTime.parse(time);
            new TimePickerDialog(
                    activity,
                    (_view, hour, minute) -> {
                        time = LocalTime.of(hour, minute).toString();
                        refresh();
                    },
                    initial.getHour(),
                    initial.getMinute(),
                    true).show();
        });
        activity.add(whenRow, dateButton, 0, -1, 0);
        activity.add(whenRow, timeButton, 90, -1, 6);
        TextView clear = activity.button("×", false, () -> {
            time = "";
            refresh();
        });
        clear.setContentDescription("Quitar hora");
        activity.add(whenRow, clear, 36, -1, 4);

        rules = new Spinner(activity);
        ArrayAdapter<String> rulesList = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, RULE_NAMES);
        rulesList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rules.setAdapter(rulesList);
        // Selecting by the index in Task.RULES relies on RULE_NAMES sharing that order.
        rules.setSelection(Arrays.asList(Task.RULES).indexOf(task.repeat()));
        activity.add(schedule, rules, -1, 48, 3);

        weekdays = activity.row();
        activity.add(schedule, weekdays, -1, 42, 2);
        rules.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> ignored, View selected, int position, long id) {
                // Changing the rule reruns refresh so the weekday row appears only for Cada
                // semana.
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> ignored) {}
        });
        // Ticking Sin fecha only hides the schedule; the date, time, rule and mask keep their
        // values, and save ignores them while it is ticked.
        schedule.setVisibility(undated.isChecked() ? View.GONE : View.VISIBLE);
        undated.setOnCheckedChangeListener((view, checked) ->
                schedule.setVisibility(checked ? View.GONE : View.VISIBLE));

        if (!task.repeat().equals("once")) {
            activity.add(form, activity.label(
                            "La edición cambia la serie. La casilla de la lista solo afecta a ese día.",
                            13, 0xFF526B61, false),
                    -1, -2, 8);
        }
        sharing = activity.button("", false, this::chooseRecipient);
        activity.add(form, sharing, -1, 46, 12);

        refresh();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(task.version() == 0 ? "Nueva tarea" : "Editar tarea")
                .setView(scroll)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", null);
        // Delete is offered only for saved tasks (version above 0) owned by this account.
        boolean mine = task.version() > 0 && task.owner().equals(journal.account);
        if (mine) {
            builder.setNeutralButton("Eliminar", null);
        }
        AlertDialog dialog = builder.create();
        activity.show(dialog);
        if (mine) {
            // Listeners are attached to the buttons after activity.show so clicks go to
            // confirmDelete and save instead of the builder's default handling, which closes the
            // dialog; this lets save keep the form open on invalid input.
            Button deleteButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            deleteButton.setTextColor(0xFFA02F26);
            deleteButton.setOnClickListener(_button -> confirmDelete(dialog));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(_button -> save(dialog));
        // The keyboard's done action saves too; save's isShowing check stops a second save after
        // the dialog is dismissed.
        title.setOnEditorActionListener((_view, action, _event) -> {
            save(dialog);
            return true;
        });
    }

    private void confirmDelete(AlertDialog dialog) {
        Journal current = activity.store.current();
        // A vanished journal or a session change since the editor was built makes the delete a
        // no-op.
        if (current == null || !bound.equals(activity.store.session())) {
            return;
        }
        // Outside demo mode, deleting needs the journal to report delete support.
        if (!current.canDelete() && !activity.store.isDemo()) {
            activity.toast("Actualiza Agenda en Home Assistant y sincroniza antes de eliminar.");
            return;
        }
        boolean oneOff = "once".equals(task.repeat());
        String note = task.shared().isEmpty()
                ? "" : "\nTambién desaparecerá de la cuenta con la que la compartiste.";
        // Cancelling either confirmation shows the editor dialog again through activity.show.
        AlertDialog.Builder confirm = new AlertDialog.Builder(activity)
                .setTitle(oneOff ? "¿Eliminar la tarea?" : "¿Qué quieres eliminar?")
                .setMessage(task.title() + note)
                .setNegativeButton("Cancelar", (_view, _button) -> activity.show(dialog))
                .setOnCancelListener(_view -> activity.show(dialog));
        // For a repeating task opened from a day it actually falls on, the positive choice skips
        // only that occurrence via task.skip; otherwise only the series option and cancel remain.
        if (!oneOff && occurrence != null && task.occurs(occurrence)) {
            String dayLabel = occurrence.format(DateTimeFormatter.ofPattern("d MMM yyyy", AgendaWidget.ES));
            confirm.setPositiveButton("Solo el " + dayLabel, (_view, _button) ->
                    activity.store.queue(bound, List.of(task.skip(occurrence))));
        }
        if (oneOff) {
            confirm.setPositiveButton("Eliminar", (_view, _button) ->
                    activity.store.queue(bound, List.of(task.delete())));
        } else {
            // Deleting a whole series goes through a second confirmation before task.delete is
            // queued.
            confirm.setNeutralButton("Toda la serie", (_view, _button) -> activity.show(
                    new AlertDialog.Builder(activity)
                            .setTitle("¿Eliminar toda la serie?")
                            .setMessage("Se borrarán todas las fechas de esta tarea, incluidas las ya hechas." + note)
                            .setNegativeButton("Cancelar", (__view, __button) -> activity.show(dialog))
                            .setOnCancelListener(__view -> activity.show(dialog))
                            .setPositiveButton("Eliminar serie", (__view, __button) ->
                                    activity.store.queue(bound, List.of(task.delete())))
                            .create()));
        }
        activity.show(confirm.create());
    }

    private void refresh() {
        dateButton.setText(date.equals(Task.today()) ? "Hoy"
                : date.format(DateTimeFormatter.ofPattern("d MMM yyyy", AgendaWidget.ES)));
        timeButton.setText(time.isEmpty() ? "+ Hora" : time);
        sharing.setText(recipient.isEmpty()
                ? "Privada  ·  Compartir…"
                : "Con " + journal.users.getOrDefault(recipient, "otra cuenta") + "  ·  Cambiar");
        // Spinner position 2 is Cada semana.
        weekdays.setVisibility(rules.getSelectedItemPosition() == 2 ? View.VISIBLE : View.GONE);
        // Day buttons are rebuilt on every refresh because each one's checked look and description
        // are fixed when it is created.
        weekdays.removeAllViews();
        for (int day = 0; day < 7; day++) {
            int value = 1 << day;
            boolean checked = (mask & value) != 0;
            TextView button = activity.button(DAYS[day], checked, () -> {
                // XOR toggles just this day's bit, e.g. mask 1 (Monday) with Wednesday (value 4)
                // becomes 5.
                mask ^= value;
                refresh();
            });
            button.setContentDescription(DayOfWeek.of(day + 1)
                    .getDisplayName(TextStyle.FULL, AgendaWidget.ES)
                    + (checked ? " seleccionado" : ""));
            activity.add(weekdays, button, 0, -1, 2);
        }
    }

    private void chooseRecipient() {
        // Lists every other known account, with an empty string at position 0 standing for a
        // private task; the picked index maps straight back into accounts.
        ArrayList<String> accounts = new ArrayList<>(journal.users.keySet());
        accounts.remove(journal.account);
        accounts.add(0, "");
        String[] labels = accounts.stream()
                .map(account -> account.isEmpty() ? "Privada · solo yo" : journal.users.get(account))
                .toArray(String[]::new);
        new AlertDialog.Builder(activity)
                .setTitle("Ambos veréis lo que se marque")
                .setItems(labels, (_view, index) -> {
                    recipient = accounts.get(index);
                    refresh();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void save(AlertDialog dialog) {
        // Ignores calls once the dialog is closed, the session has changed or no journal is
        // current.
        if (!dialog.isShowing()
                || !bound.equals(activity.store.session())
                || activity.store.current() == null) {
            return;
        }
        String wants = title.getText().toString().trim();
        // An undated task is always saved with no date, no time and the once rule, whatever the
        // hidden schedule controls show.
        boolean withoutDate = undated.isChecked();
        String due = withoutDate ? "" : date.toString();
        String hour = withoutDate ? "" : time;
        String rule = withoutDate ? "once" : Task.RULES[rules.getSelectedItemPosition()];
        // The mask is saved only for weekly rules and is 0 otherwise, so a weekly rule with no day
        // ticked is refused before anything is queued.
        int weekMask = rule.equals("weekly") ? mask : 0;
        if (rule.equals("weekly") && weekMask == 0) {
            activity.toast("Elige al menos un día");
            return;
        }
        List<JSONObject> requests = new ArrayList<>();
        // A put is sent only when a field differs from the stored task, and always for a new task
        // (version 0).
        boolean changed = !wants.equals(task.title()) || !due.equals(task.date())
                || !hour.equals(task.time()) || !rule.equals(task.repeat())
                || weekMask != task.days() || task.version() == 0;
        try {
            if (changed) {
                requests.add(task.put(wants, due, hour, rule, weekMask));
            }
            // A sharing change goes as a separate request after the put; when both are sent, its
            // base is one above the current version.
            if (!recipient.equals(task.shared())) {
                JSONObject share = task.share(recipient);
                if (changed) {
                    share.put("base", task.version() + 1);
                }
                requests.add(share);
            }
        } catch (IllegalArgumentException | JSONException invalid) {
            title.setError("Escribe un título válido");
            return;
        }
        dialog.dismiss();
        activity.store.queue(bound, requests);
        // The screen focuses the chosen date, or no date for undated tasks; when the date, rule
        // and days are unchanged and the opened day is still an occurrence, it keeps that day
        // instead.
        LocalDate focus = withoutDate ? null : date;
        if (!withoutDate && due.equals(task.date()) && rule.equals(task.repeat())
                && weekMask == task.days() && occurrence != null && task.occurs(occurrence)) {
            focus = occurrence;
        }
        // Move forward to the first day allowed by the weekly mask.
        if (focus != null && weekMask != 0) {
            // E.g. a Wednesday focus with a Monday-and-Friday mask steps to Thursday, then stops
            // on Friday.
            while ((Task.bit(focus) & weekMask) == 0) {
                focus = focus.plusDays(1);
            }
        }
        activity.saved(focus);
    }
}
