/*
 * Starts the whole application on a random port and exercises its REST routes the way the window
 * does, reading each JSON reply's success, data and message fields. The tests share one running
 * context and its data store, so each removes what it adds, and the resume listing check depends
 * on that. Sample DOCX and PDF files are built in memory. The locked-file test reads the
 * drametro.data-dir property directly, relies on the chattr command, and skips itself where chattr
 * +i fails.
 */
package com.drametro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.drametro.delivery.Delivery;
import com.drametro.delivery.DeliveryMapper;
import com.drametro.delivery.DeliveryStatus;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/** The program starts, and its resume and options routes answer as the window uses them. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {

    /**
     * Bound to the random port, so the relative paths used below reach this application.
     */
    @Autowired
    TestRestTemplate http;
    /**
     * Used to insert delivery records directly, without running a delivery.
     */
    @Autowired
    DeliveryMapper deliveries;

    /**
     * Byte arrays are sent as octet-stream; other bodies, such as maps, are left to the template's
     * converters, which send JSON. Only the reply body is returned, so tests judge failures by the
     * success flag, not the HTTP status.
     */
    private JsonNode call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (body instanceof byte[]) {
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        }
        return http.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }

    private JsonNode importFile(String name, byte[] data) {
        // The file name goes unencoded into the query, so it must stay free of characters that
        // need escaping, as the names used here do.
        return call(HttpMethod.POST, "/api/resumes/import?filename=" + name, data);
    }

    @Test
    void importsEditsAndDeletesResumesOfEachKind() throws Exception {
        assertThat(call(HttpMethod.GET, "/api/resumes", null).path("success").asBoolean()).isTrue();
        JsonNode txt = importFile("cv.txt", "张三 Java 后端开发".getBytes(StandardCharsets.UTF_8));
        assertThat(txt.path("data").path("text").asText()).isEqualTo("张三 Java 后端开发");
        String id = txt.path("data").path("id").asText();
        call(HttpMethod.PUT, "/api/resumes/" + id + "/text", Map.of("text", "改过的文本"));
        assertThat(call(HttpMethod.GET, "/api/resumes/" + id, null).path("data").path("text").asText())
                .isEqualTo("改过的文本");
        assertThat(call(HttpMethod.DELETE, "/api/resumes/" + id, null).path("success").asBoolean()).isTrue();
        // After delete, the same id must read as a failure rather than an empty resume.
        assertThat(call(HttpMethod.GET, "/api/resumes/" + id, null).path("success").asBoolean()).isFalse();

        // Each imported resume is deleted at once, since the locked-file test expects the listing
        // to hold only its own resume. contains rather than equals tolerates any text extraction
        // puts around the sample.
        for (Object[] file : new Object[][]{{"cv.docx", docx("Docx resume text")}, {"cv.pdf", pdf("Pdf resume text")}}) {
            JsonNode imported = importFile((String) file[0], (byte[]) file[1]);
            assertThat(imported.path("data").path("text").asText()).contains(((String) file[0]).endsWith("docx")
                    ? "Docx resume text" : "Pdf resume text");
            call(HttpMethod.DELETE, "/api/resumes/" + imported.path("data").path("id").asText(), null);
        }
    }

    @Test
    void refusesEmptyAndForeignFiles() {
        // A zero-byte file with an accepted extension is refused on size alone.
        JsonNode empty = importFile("cv.txt", new byte[0]);
        assertThat(empty.path("success").asBoolean()).isFalse();
        assertThat(empty.path("message").asText()).isEqualTo("简历文件须在 0～10 MB 之间");
        // A two-byte file of valid size is refused on its extension alone.
        JsonNode exe = importFile("cv.exe", new byte[]{1, 2});
        assertThat(exe.path("success").asBoolean()).isFalse();
        assertThat(exe.path("message").asText()).isEqualTo("请选择 PDF、DOC、DOCX 或 TXT 简历");
    }

    @Test
    void aResumeWhoseFileCannotBeDeletedStaysListed() throws Exception {
        String id = importFile("cv.txt", "张三 Java 后端开发".getBytes(StandardCharsets.UTF_8)).path("data").path("id").asText();
        // An immutable file stands in for one that another program holds open.
        String original = Path.of(System.getProperty("drametro.data-dir"), "resumes", id, "original.txt").toString();
        // chattr +i needs a filesystem that supports the flag and enough privilege; a non-zero
        // exit skips the test instead of failing it.
        assumeTrue(new ProcessBuilder("chattr", "+i", original).start().waitFor() == 0, "chattr +i unsupported here");
        try {
            assertThat(call(HttpMethod.DELETE, "/api/resumes/" + id, null).path("message").asText())
                    .isEqualTo("简历文件正被占用，请关闭预览后重试");
            // containsExactly also proves that no other test left a resume behind.
            assertThat(call(HttpMethod.GET, "/api/resumes", null).path("data").path("items").findValuesAsText("id"))
                    .containsExactly(id);
        } finally {
            // The flag is cleared before the cleanup delete, or the file would stay in place and
            // keep the resume listed.
            new ProcessBuilder("chattr", "-i", original).start().waitFor();
            call(HttpMethod.DELETE, "/api/resumes/" + id, null);
        }
    }

    @Test
    void servesThePlatformsShippedOptions() {
        // Only names are checked, so the options may hold more entries or more fields than these.
        JsonNode nowcoder = call(HttpMethod.GET, "/api/nowcoder/options", null).path("data");
        assertThat(nowcoder.path("cities").findValuesAsText("name")).contains("北京", "上海");
        assertThat(nowcoder.path("recruitType").findValuesAsText("name")).contains("校招", "实习");
        JsonNode yingjiesheng = call(HttpMethod.GET, "/api/yingjiesheng/options", null).path("data");
        assertThat(yingjiesheng.path("cities").findValuesAsText("name")).contains("北京", "广州");
    }

    @Test
    void keepsPlatformSettingsAndListsRecordsNewestFirst() {
        Map<String, Object> config = Map.of("keywords", java.util.List.of("Java", "Go"), "cities", java.util.List.of("北京"),
                "minCompanySize", 100, "maxCompanySize", 1000, "dryRun", true,
                "scoreRules", Map.of("words", Map.of("Java", 2), "blockedWords", java.util.List.of("外包"), "passScore", 2));
        call(HttpMethod.PUT, "/api/yingjiesheng/config", config);
        JsonNode stored = call(HttpMethod.GET, "/api/yingjiesheng/config", null).path("data");
        // Comparing JSON text also fixes list order, so the stored config must keep keywords in
        // the order given.
        assertThat(stored.path("keywords").toString()).isEqualTo("[\"Java\",\"Go\"]");
        assertThat(stored.path("cities").toString()).isEqualTo("[\"北京\"]");
        assertThat(stored.path("maxCompanySize").asInt()).isEqualTo(1000);
        assertThat(stored.path("dryRun").asBoolean()).isTrue();
        assertThat(stored.path("scoreRules").path("blockedWords").toString()).isEqualTo("[\"外包\"]");
        // IDLE is expected because no test here starts a run.
        assertThat(call(HttpMethod.GET, "/api/yingjiesheng/status", null).path("data").path("state").asText())
                .isEqualTo("IDLE");

        // Emptying the platform's records first makes the newest-first pair and the final count of
        // 3 independent of earlier data.
        call(HttpMethod.DELETE, "/api/yingjiesheng/deliveries", null);
        for (String job : new String[]{"a", "b", "c"}) {
            Delivery delivery = new Delivery();
            delivery.setPlatform("yingjiesheng");
            delivery.setJobId(job);
            delivery.setStatus(DeliveryStatus.PREVIEW);
            deliveries.insert(delivery);
        }
        JsonNode recent = call(HttpMethod.GET, "/api/yingjiesheng/deliveries?limit=2", null).path("data");
        // With limit 2, only the last two inserts come back, newest first: c, then b.
        assertThat(recent.findValuesAsText("jobId")).containsExactly("c", "b");
        assertThat(recent.path(0).path("status").asText()).isEqualTo("PREVIEW");
        assertThat(call(HttpMethod.DELETE, "/api/yingjiesheng/deliveries", null).path("data").asInt()).isEqualTo(3);
    }

    /**
     * The docx is just a zip with word/document.xml holding one paragraph. The text goes into the
     * XML unescaped, so it must avoid < and &.
     */
    private static byte[] docx(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                    + "<w:body><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * Helvetica, one of the standard 14 fonts, needs no embedding but can only show characters of
     * its own encoding, so the sample text stays ASCII. It is drawn 72 points (one inch) in, near
     * the top of a default page.
     */
    private static byte[] pdf(String text) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
