/*
 * Presents a button that opens a searchable checkbox dialog of city names and keeps the confirmed
 * list, where an empty list stands for nationwide. load fills the choices from option nodes that
 * map codes to names, reads the saved selection from a config node, and then enables the button,
 * so clicks before load do nothing. choose edits a draft copy and replaces the selection only when
 * the dialog is confirmed, after which updateLabel rewrites the button text and tooltip.
 */
package com.drametro.system;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Button-like multi-city picker with a search filter; empty selection means nationwide. */
final class CityPicker extends JButton {
    /**
     * Ordered, duplicate-free city names offered as checkboxes; empty until load runs.
     */
    private List<String> choices = List.of();
    /**
     * Immutable and replaced whole, never mutated; empty means nationwide.
     */
    private List<String> selected = List.of();

    CityPicker() {
        setText("全国");
        setEnabled(false);
        addActionListener(event -> choose());
    }

    /**
     * Each saved entry may be a code or a name. Codes found among the options become their names,
     * and anything else is kept as is. Config either holds a "cities" array or a single older
     * "city" value.
     */
    void load(JsonNode options, JsonNode config) {
        Map<String, String> names = new LinkedHashMap<>();
        Set<String> available = new LinkedHashSet<>();
        options.forEach(option -> {
            String name = option.path("name").asText("");
            names.put(option.path("code").asText(""), name);
            // Blank names and placeholder values such as the nationwide label or "0" are never
            // offered.
            if (concrete(name)) available.add(name);
        });
        Set<String> saved = new LinkedHashSet<>();
        JsonNode cities = config.path("cities");
        // Example: for cities ["c1","Foo"], where c1 maps to "Bar", saved becomes [Bar, Foo].
        if (cities.isArray()) cities.forEach(item -> saved.add(names.getOrDefault(item.asText(""), item.asText(""))));
        else {
            String legacy = config.path("city").asText("");
            saved.add(names.getOrDefault(legacy, legacy));
        }
        // Drops an empty legacy value or a saved placeholder, so the selection holds only concrete
        // cities or nothing.
        saved.removeIf(value -> !concrete(value));
        // Saved cities missing from the options are still listed, so they can be unchecked.
        available.addAll(saved);
        selected = List.copyOf(saved);
        choices = List.copyOf(available);
        updateLabel();
        setEnabled(true);
    }

    List<String> selectedCities() {
        return selected;
    }

    private void choose() {
        // The draft is a mutable copy, so cancelling the dialog leaves the selection untouched.
        Set<String> draft = new LinkedHashSet<>(selected);
        JPanel flags = new JPanel(new GridLayout(0, 3, 6, 2));
        JTextField search = new JTextField();
        JLabel count = new JLabel();
        // Rebuilds every checkbox from choices on each run, taking the checked state from draft,
        // so ticks survive filtering.
        Runnable refresh = () -> {
            flags.removeAll();
            String query = search.getText().strip();
            for (String city : choices) {
                // Plain, case-sensitive substring match; an empty query matches every city.
                if (!city.contains(query)) {
                    continue;
                }
                JCheckBox choice = new JCheckBox(city, draft.contains(city));
                choice.addActionListener(event -> {
                    if (choice.isSelected()) {
                        draft.add(city);
                    } else {
                        draft.remove(city);
                    }
                    count.setText(summary(draft));
                });
                flags.add(choice);
            }
            count.setText(summary(draft));
            flags.revalidate();
            flags.repaint();
        };
        // Typing, deleting or pasting in the search field re-filters immediately.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refresh.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refresh.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refresh.run();
            }
        });
        JButton clear = new JButton("选择全国");
        // Empties only the draft; the selection changes only if the dialog is then confirmed.
        clear.addActionListener(event -> {
            draft.clear();
            refresh.run();
        });
        JPanel header = new JPanel(new BorderLayout(8, 0));
        JLabel searchLabel = new JLabel("搜索城市");
        searchLabel.setLabelFor(search);
        header.add(searchLabel, BorderLayout.WEST);
        header.add(search, BorderLayout.CENTER);
        header.add(clear, BorderLayout.EAST);
        JScrollPane scroll = new JScrollPane(flags);
        scroll.setPreferredSize(new Dimension(470, 264));
        JPanel dialog = new JPanel(new BorderLayout(0, 8));
        dialog.add(header, BorderLayout.NORTH);
        dialog.add(scroll, BorderLayout.CENTER);
        dialog.add(count, BorderLayout.SOUTH);
        // Fills the grid before the dialog first shows.
        refresh.run();
        if (JOptionPane.showConfirmDialog(this, dialog, "选择投递城市", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // The draft keeps insertion order, so earlier selections come first in the label.
            selected = List.copyOf(draft);
            updateLabel();
        }
    }

    private void updateLabel() {
        // Example: [A, B, C, D] shows "A、B 等 4 城", while one or two cities are joined in full.
        setText(selected.isEmpty()
                ? "全国"
                : selected.size() > 2
                ? String.join("、", selected.subList(0, 2)) + " 等 " + selected.size() + " 城"
                : String.join("、", selected));
        setToolTipText(summary(selected));
    }

    private static String summary(Collection<String> cities) {
        return cities.isEmpty() ? "当前选择全国" : "已选 " + cities.size() + " 个城市";
    }

    private static boolean concrete(String city) {
        return !city.isBlank() && !Set.of("不限", "全国", "0").contains(city);
    }
}
