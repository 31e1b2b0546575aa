package com.drametro.system;

import javax.swing.JFrame;

/** The program's window. */
public class MainWindow extends JFrame {

    public MainWindow(String base) {
        throw new UnsupportedOperationException("issue 9: main window");
    }
}
