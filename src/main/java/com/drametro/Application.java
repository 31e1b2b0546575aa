package com.drametro;

import com.drametro.system.MainWindow;
import com.drametro.system.SystemPaths;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;
import javax.swing.SwingUtilities;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Bean;

/** Starts the local server on 127.0.0.1, then opens the main window unless the JVM is headless. */
@SpringBootApplication
@MapperScan(basePackages = "com.drametro", annotationClass = Mapper.class)
@ConfigurationPropertiesScan
public class Application {

    public static void main(String[] args) {
        ServletWebServerApplicationContext context = (ServletWebServerApplicationContext)
                new SpringApplicationBuilder(Application.class).headless(false).run(args);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        String base = "http://127.0.0.1:" + context.getWebServer().getPort();
        SwingUtilities.invokeLater(() -> new MainWindow(base).setVisible(true));
    }

    /** The SQLite file under {@link SystemPaths#dataDir()}. */
    @Bean
    DataSource dataSource() throws IOException {
        Path dir = Files.createDirectories(SystemPaths.dataDir());
        return DataSourceBuilder.create().url("jdbc:sqlite:" + dir.resolve("drametro.db")).build();
    }
}
