/*
 * Turns an uploaded resume's bytes into plain text for analysis. extract checks the size, picks a
 * reader by extension (PDF, DOCX, DOC or TXT), runs the result through normalize and caps it at
 * MAX_TEXT. The PDF, DOC and DOCX readers stop once the raw text passes MAX_EXTRACTED characters,
 * and exceptions reach callers as IllegalArgumentException with a user-facing message.
 */
package com.drametro.resume;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.springframework.stereotype.Component;

@Component public class ResumeTextExtractor {
  /**
   * MAX_EXTRACTED limits the raw text a reader may produce, ten times MAX_TEXT, so huge documents
   * are rejected during extraction rather than merely truncated.
   */
  public static final int MAX_FILE_BYTES=10*1024*1024; public static final int MAX_TEXT=20_000; private static final int MAX_EXTRACTED=200_000;
  /**
   * warning is the empty string when nothing was lost; otherwise it explains an empty or shortened
   * result.
   */
  public record Text(String text,String warning){}
  public Text extract(String extension,byte[]data){
    if(data.length==0||data.length>MAX_FILE_BYTES)throw new IllegalArgumentException("简历文件须在 0\uff5e10 MB 之间");
    // Lowercasing with Locale.ROOT makes matching independent of the default locale. A reader's
    // IllegalArgumentException keeps its message; any other exception, including the PDF
    // stripper's IOException for overlong text, gets one generic parse-failure message.
    try{String raw=switch(extension.toLowerCase(Locale.ROOT)){case"pdf"->pdf(data);case"docx"->docx(data);case"doc"->word(data);case"txt"->decode(data);default->throw new IllegalArgumentException("请选择 PDF\u3001DOC\u3001DOCX 或 TXT 简历");};String text=normalize(raw);
      if(text.isBlank())return new Text("","未识别到文字；可在内容预览中粘贴简历文本后分析，原附件仍完整保留。");
      // Length counts UTF-16 chars: 25,000 chars yields the first 20,000 plus a warning, while
      // exactly 20,000 is returned whole.
      return text.length()<=MAX_TEXT?new Text(text,""):new Text(text.substring(0,MAX_TEXT),"简历较长，分析文本保留前 20000 字；可修正预览内容，原附件仍完整保留。");
    }catch(IllegalArgumentException error){throw error;}catch(Exception error){throw new IllegalArgumentException("简历暂时无法解析；请确认文件未损坏、未加密，或另存为文字 PDF / DOCX 后重试");}
  }
  /**
   * Needs the %PDF- header and at most 50 pages. The stripper keeps a running character total
   * across writeString calls and aborts past 200,000; sorting by position orders text by page
   * layout.
   */
  private static String pdf(byte[]d)throws Exception{if(d.length<5||!new String(d,0,5,StandardCharsets.US_ASCII).equals("%PDF-"))throw new IllegalArgumentException("文件内容与 PDF 扩展名不一致");try(PDDocument doc=Loader.loadPDF(d)){if(doc.getNumberOfPages()>50)throw new IllegalArgumentException("简历 PDF 请控制在 50 页以内");PDFTextStripper stripper=new PDFTextStripper(){private int count;@Override protected void writeString(String text)throws IOException{count+=text.length();if(count>MAX_EXTRACTED)throw new IOException("简历文本过长");super.writeString(text);}};stripper.setSortByPosition(true);return stripper.getText(doc);}}
  // OLE2 compound document signature starts with D0 CF
  private static String word(byte[]d)throws Exception{if(d.length<8||(d[0]&255)!=0xD0||(d[1]&255)!=0xCF)throw new IllegalArgumentException("文件内容与 DOC 扩展名不一致");try(WordExtractor extractor=new WordExtractor(new ByteArrayInputStream(d))){String text=extractor.getText();if(text.length()>MAX_EXTRACTED)throw new IllegalArgumentException("简历文本过长，请精简后导入");return text;}}
  /**
   * Reads the ZIP stream once with at most 3,000 entries, draining every non-body entry and
   * summing its decompressed bytes against 32,000,000. The body is read one byte past its
   * 2,000,000 cap to detect oversize. StAX runs with DTDs and external entities off, a refusing
   * resolver, and DTD events rejected. Text comes from t elements; tab becomes a space, br and
   * paragraph ends newlines. Returns at the first body entry.
   */
  private static String docx(byte[]d)throws Exception{try(ZipInputStream z=new ZipInputStream(new ByteArrayInputStream(d))){int entries=0;long expanded=0;byte[]buffer=new byte[8192];for(ZipEntry e=z.getNextEntry();e!=null;e=z.getNextEntry()){if(++entries>3000)throw new IllegalArgumentException("Word 文件结构过大");if(!"word/document.xml".equals(e.getName())){int n;while((n=z.read(buffer))!=-1)if((expanded+=n)>32_000_000)throw new IllegalArgumentException("Word 附件解压内容过大，请精简后导入");continue;}byte[]xml=z.readNBytes(2_000_001);if(xml.length>2_000_000)throw new IllegalArgumentException("Word 正文过大，请精简后导入");var factory=XMLInputFactory.newFactory();factory.setProperty(XMLInputFactory.SUPPORT_DTD,false);factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,false);factory.setXMLResolver((publicId,systemId,baseUri,namespace)->{throw new XMLStreamException("不读取外部实体");});XMLStreamReader r=factory.createXMLStreamReader(new ByteArrayInputStream(xml));StringBuilder out=new StringBuilder();try{while(r.hasNext()){int t=r.next();if(t==XMLStreamConstants.DTD)throw new IllegalArgumentException("Word 正文不能含外部文档定义");if(t==XMLStreamConstants.START_ELEMENT){if("t".equals(r.getLocalName()))out.append(r.getElementText());if("tab".equals(r.getLocalName()))out.append(' ');if("br".equals(r.getLocalName()))out.append('\n');}if(t==XMLStreamConstants.END_ELEMENT&&"p".equals(r.getLocalName()))out.append('\n');if(out.length()>MAX_EXTRACTED)throw new IllegalArgumentException("简历文本过长，请精简后导入");}}finally{r.close();}return out.toString();}throw new IllegalArgumentException("不是有效的 DOCX 文档，缺少正文");}}
  // UTF-16 by BOM, otherwise strict UTF-8 with GB18030 fallback
  private static String decode(byte[]d)throws Exception{if(d.length>=2&&((d[0]==-1&&d[1]==-2)||(d[0]==-2&&d[1]==-1)))return StandardCharsets.UTF_16.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(d)).toString();for(byte b:d)if(b==0)throw new IllegalArgumentException("TXT 文件包含二进制内容，请另存为 UTF-8 文本");try{return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(d)).toString();}catch(CharacterCodingException e){return Charset.forName("GB18030").newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(d)).toString();}}
  static String normalize(String raw){return raw.replace("\r\n","\n").replace('\r','\n').replace("\uFEFF","").replaceAll("[\\p{Cntrl}&&[^\\n\\t]]"," ").strip();}
}
