/*
 * Redirects System.out and System.err to a destination chosen by an FCOEErrTypes mode:
 * line-formatted console output, a new log file, or Swing message dialogs, while STD reinstalls
 * the standard streams unchanged. The constructor builds one stream pair for "Mesg " and one for
 * "Error", wraps them in autoflushing PrintStreams and installs them process-wide. File and
 * console streams buffer text until a line end, collapse consecutive identical lines into one
 * repeat note, and prefix each line with type, timestamp and caller class. In FILE mode, sendLog
 * zips the log file and posts it as a multipart form, reporting the outcome in an HTML dialog
 * whose links hyperlinkUpdate opens.
 */
package com.evdemex.errlog;

import com.evdemex.utils.FCOCUtils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Implements HyperlinkListener so that links in the sendLog result dialog can be opened in the
 * desktop browser.
 */
public class FCOCErrLog implements HyperlinkListener{
	
	/**
	 * Log sink for FILE mode. Text is buffered until a line end ("\r" or "\n") arrives. Each
	 * finished line is written with its type, a timestamp and the calling class.
	 */
	private class CErrFileOutputStream extends FileOutputStream	{		
		
		/**
		 * Line prefix, "Mesg " or "Error"; both are five characters, so the columns line up in the
		 * file.
		 */
		private final String m_szType;
		/**
		 * Becomes true after any write call, even one without a line end, and is read by
		 * errorsOccurred.
		 */
		private boolean m_hasBeenUsed = false;
		private boolean m_isFileSizeWarningDone = false;
		/**
		 * Text received after the last line end and not yet written.
		 */
		private String m_szCurrentMsg = "";
		/**
		 * Last written line, compared with each new one to detect repeats; it starts empty, so a
		 * first line that is blank after trim is counted as a repeat instead of being written.
		 */
		private String m_szLastMsg = "";
		/**
		 * Number of consecutive times m_szLastMsg has been seen, including its first write.
		 */
		private long m_lRepetition = 1;
		
		public CErrFileOutputStream(File oFile, boolean isAppend, String szType) throws FileNotFoundException{			
			super(oFile, isAppend);
			m_szType = szType;
		}

		/**
		 * Runs on every autoflush of the wrapping PrintStream. Each of the two file streams keeps
		 * its own flag, so the size warning can appear once per stream.
		 */
		public void flush() throws IOException{
			super.flush();
			// Check file size
			if(m_isFileSizeWarningDone == false && m_oLogFile.length() > m_nMAXFILESIZE){
				JOptionPane.showMessageDialog(null, "Log file "+m_oLogFile.getAbsolutePath()+" begins to be too big ! Check it now.",
						"Warning", JOptionPane.WARNING_MESSAGE);
				
				m_isFileSizeWarningDone = true;
			}
		}
		
		/**
		 * Example: writes of "x\n", "x\n", then "y\n" print the line x once, raise m_lRepetition
		 * to 2, then print a "(Above ... repeated 2 times !)" note followed by y. Both lines take
		 * the time of the call that completed them, not the time the text arrived.
		 */
		public void write(byte[] achData, int nOffset, int nLen) throws IOException{
			String szCurrentMsg;
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
			String szCurrentTime = df.format(Calendar.getInstance().getTime());
			int nIndex = 0;
			
			// Turning "\n" into "\r" makes both line ends split the same way, and a "\r\n" pair
			// becomes "\r\r".
			m_szCurrentMsg += FCOCUtils.byteArrayToString(achData, nOffset, nLen).replace('\n', '\r');
			
			while((nIndex = m_szCurrentMsg.indexOf("\r")) >= 0)
			{
				szCurrentMsg = m_szCurrentMsg.substring(0, nIndex).trim();
				
				if(m_szLastMsg.equals(szCurrentMsg) == false)
				{						
					String szMsg = "";
					
					if(m_lRepetition > 1)
					{						
						szMsg += m_szType + " ["+szCurrentTime+"] (Above " +  m_szType.toLowerCase() + " has been repeated "+
								m_lRepetition+" times !)"+System.getProperty("line.separator");
					}				
									
					m_szLastMsg = szCurrentMsg;
					m_lRepetition = 1;
					// getFCOCallerClassName returns null when no stack frame matches, which shows
					// as "[null]".
					szMsg += m_szType + " ["+szCurrentTime+"]"+"["+getFCOCallerClassName()+"] "+
									szCurrentMsg+System.getProperty("line.separator");
					
					super.write(szMsg.getBytes());
				}
				else{
					m_lRepetition++;
				}
				
				// This keeps the "\r" at nIndex, and stripLeading() then drops it along with a
				// following "\n" and any empty lines. Leading spaces of the next line are lost too.
				m_szCurrentMsg = m_szCurrentMsg.substring(nIndex).stripLeading();
			}
			
			// Set even when no complete line was written, so any byte sent to the error stream
			// makes errorsOccurred true.
			m_hasBeenUsed = true;
		}
		
		public void write(byte[] achData) throws IOException{
			write(achData, 0, achData.length);
		}
		
		/**
		 * A single byte goes through the same buffering, so a line completes only when its own
		 * line-end byte arrives.
		 */
		public void write(final int nChar) throws IOException{
			byte[] achData = new byte[1];
			
			achData[0] = (byte)nChar;
			
			write(achData, 0, 1);
		}
		
		public boolean hasBeenUsed(){
			return m_hasBeenUsed;
		}
	}
	
	/**
	 * Collects bytes until a flush and then shows them in one dialog. Because the wrapping
	 * PrintStream autoflushes, each println produces its own dialog.
	 */
	private class CErrDispOutputStream extends ByteArrayOutputStream
	{
		private final String m_szTitle;	
		private final Component m_ParentComp;
		private final int m_nMessageType;
		
		public CErrDispOutputStream(Component ParentComp, String szTitle, int nMessageType)
		{
			m_ParentComp = ParentComp;
			m_szTitle = szTitle;
			m_nMessageType = nMessageType;
		}
		
		public void flush() throws IOException
		{
			super.flush();
				
			// Blank content is discarded without a dialog; reset() runs in both cases so shown
			// text is not repeated.
			if(toString().trim().length() > 0)
			{
				JOptionPane.showMessageDialog(m_ParentComp,
					toString(), m_szTitle, m_nMessageType);									
			}
						
			reset();
		}
	}
	
	/**
	 * Console counterpart of CErrFileOutputStream. It applies the same line splitting and
	 * repeat collapsing, but writes to a wrapped PrintStream.
	 */
	private class CErrConsoleOutputStream extends OutputStream
	{
		private final String m_szType;
		/**
		 * Holds System.out or System.err as it was before the constructor replaces them, so output
		 * does not loop back into this stream.
		 */
		private final PrintStream m_oOutstream;
		private String m_szCurrentMsg = "";
		private String m_szLastMsg = "";
		private long m_lRepetition = 1;
		
		public CErrConsoleOutputStream(String szType, PrintStream oOutstream){
			super();
			
			m_szType = szType;
			m_oOutstream = oOutstream;			
		}
		
		/**
		 * Same line splitting, repeat collapsing and formatting as CErrFileOutputStream.write, but
		 * without hasBeenUsed tracking, so errorsOccurred stays false in CONSOLE mode.
		 */
		public void write(byte[] achData, int nOffset, int nLen) throws IOException{
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
			String szCurrentTime = df.format(Calendar.getInstance().getTime());
			String szCurrentMsg;
			int nIndex = 0;
			
			m_szCurrentMsg += FCOCUtils.byteArrayToString(achData, nOffset, nLen).replace('\n', '\r');
			
			while((nIndex = m_szCurrentMsg.indexOf("\r")) >= 0)
			{
				szCurrentMsg = m_szCurrentMsg.substring(0, nIndex).trim();
				
				if(m_szLastMsg.equals(szCurrentMsg) == false)
				{
					String szMsg = "";
					
					if (m_lRepetition > 1)
					{
						szMsg += m_szType + " ["+szCurrentTime+"] (Above " + m_szType.toLowerCase() + " has been repeated " +
								m_lRepetition + " times !)" + System.getProperty("line.separator");
					}
										
					m_szLastMsg = szCurrentMsg;
					m_lRepetition = 1;
					szMsg += m_szType + " ["+szCurrentTime+"]"+"["+getFCOCallerClassName()+"] "+
									szCurrentMsg+System.getProperty("line.separator");
					
					m_oOutstream.write(szMsg.getBytes());
				}
				else
				{
					m_lRepetition++;
				}
				
				// As in the file stream, the kept "\r" and any blank lines after it are stripped
				// here.
				m_szCurrentMsg = m_szCurrentMsg.substring(nIndex).stripLeading();
			}
		}
		
		public void write(byte[] achData) throws IOException{
			write(achData, 0, achData.length);
		}
		
		public void write(final int nChar) throws IOException{
			byte[] achData = new byte[1];
			
			achData[0] = (byte)nChar;
			
			write(achData, 0, 1);
		}
	}
	
	// Fields
	private File m_oLogFile = null;	
	/**
	 * Raw streams behind the PrintStreams; in STD mode both stay null.
	 */
	private OutputStream m_oOutOS = null;
	private OutputStream m_oErrOS = null;
	private final PrintStream m_oOutPS;
	private final PrintStream m_oErrPS;
	/**
	 * 10*1024*1024 = 10,485,760 bytes, compared with the whole log file, which both file streams
	 * share.
	 */
	private static int m_nMAXFILESIZE = 10*1024*1024;	// 10 Mo
	/**
	 * Holds the szVersion argument and is sent as the errorApp form field.
	 */
	private final String m_szErrorApp;
	/**
	 * Report endpoint, taken from the system property evdemex.report.url when that is set.
	 */
	private final String m_szPOSTURL = System.getProperty("evdemex.report.url", "https://errors.acme.example/report.html");
	/**
	 * Sent as the password form field of every report.
	 */
	private final String m_szPassword = "<PASSWORD>";	
	
	/**
	 * Replaces System.out and System.err for the whole process. Throws IllegalArgumentException
	 * for a null type, for FILE mode without a name, or when the file cannot be opened.
	 * oParentComp is used only in POPUPS mode.
	 */
	public FCOCErrLog(Component oParentComp, String szLogFileName, String szVersion, FCOEErrTypes oErrorType){
		
		m_szErrorApp = szVersion;
		
		if(oErrorType == null){
			throw new IllegalArgumentException("FCOCErrLog: Error type must be choosen.");
		}
		
		switch(oErrorType){
		
			case CONSOLE:
				// System.out and System.err are read here, before the System.setOut and setErr
				// calls at the end, so the console streams wrap the original streams.
				m_oOutOS = new CErrConsoleOutputStream("Mesg ", System.out);
				m_oErrOS = new CErrConsoleOutputStream("Error", System.err);
				
				m_oOutPS = new PrintStream(m_oOutOS, true);
				m_oErrPS = new PrintStream(m_oErrOS, true);
			break;
			case FILE:
				if((szLogFileName != null) && (szLogFileName.length() > 0)){
				
					try{
						m_oLogFile = getFileToUse(szLogFileName);
						
						// The header is written through its own writer and closed before the two
						// log streams open, so it comes before any log line.
						try (
								PrintWriter oWriter = new PrintWriter(new FileOutputStream(m_oLogFile, true))){
							String szLine; 
							String title;
							String value;		
							Properties sysProp = System.getProperties();
							Enumeration<?> keys;
							String key;
							
							// Get and write in file session info 
							title = "Log session started on "+Calendar.getInstance().getTime()+" for "+szVersion;
						
							szLine = "";
							// The dash rule has the same length as the title line it frames.
							for(int i = 0; i < title.length(); i++)
								szLine += "-";
						
							oWriter.println("\r\n"+szLine);
							oWriter.println(title);
							oWriter.println(szLine);
							
							// Get et write in file java system information
							keys = sysProp.keys();
						
							// Dumps every system property as "key: value" in Hashtable enumeration
							// order, which is not sorted.
							while(keys.hasMoreElements()){
								key = ((String)keys.nextElement());
								value = (String)sysProp.get(key);
							
								oWriter.println(key+": "+value);
							}
						
							oWriter.println(szLine);		
							oWriter.close();
						
							// Both streams open the same file in append mode, and each keeps its
							// own line buffer and repeat count.
							m_oOutOS = new CErrFileOutputStream(m_oLogFile, true, "Mesg ");
							m_oErrOS = new CErrFileOutputStream(m_oLogFile, true, "Error");
						
							m_oOutPS = new PrintStream(m_oOutOS, true);
							m_oErrPS = new PrintStream(m_oErrOS, true);
						}																				
					}
					catch(FileNotFoundException oFileNotFoundExc){
						throw new IllegalArgumentException("FCOCErrLog: File not found: "+oFileNotFoundExc.getMessage());
					}
				}
				else{
					throw new IllegalArgumentException("FCOCErrLog: File name missing for FILE type.");
				}	
			break;
			case POPUPS:
				m_oOutOS = new CErrDispOutputStream(oParentComp, "Message",
						JOptionPane.INFORMATION_MESSAGE);
	
				m_oErrOS = new CErrDispOutputStream(oParentComp, "Error",
						JOptionPane.ERROR_MESSAGE);
								
				m_oOutPS = new PrintStream(m_oOutOS, true);
				m_oErrPS = new PrintStream(m_oErrOS, true);
			break;			
			// Reached for STD: the standard streams are reinstalled as they are, with no
			// formatting.
			default:
				m_oErrPS = System.err;
				m_oOutPS = System.out;
			break;
		}	
		
		System.setErr(m_oErrPS);
		System.setOut(m_oOutPS);		
	}
	
	/**
	 * Splits at the first "." after the last "/", so the name needs a dot there. For
	 * "logs/a.b.log" the base is "logs/a" and the extension ".b.log", so the candidates are
	 * "logs/a.b.log", then "logs/a_0.b.log", "logs/a_1.b.log" and so on until a name is unused.
	 */
	private File getFileToUse(String szLogFileName)
	{
		String szLogFileNameNoExt = szLogFileName.substring(0, szLogFileName.indexOf(".", szLogFileName.lastIndexOf("/")));				
		String szLogFileExt = szLogFileName.substring(szLogFileName.indexOf(".", szLogFileName.lastIndexOf("/")));
		File logFile = new File(szLogFileName);
		int i = 0;
		
		// Create directory
		new File(logFile.getAbsolutePath().substring(0, logFile.getAbsolutePath().lastIndexOf(File.separator))).mkdirs();
		
		while(logFile.exists() == true)
		{
			logFile = new File(szLogFileNameNoExt+"_"+(i++)+szLogFileExt);
		}
		
		return logFile;
	}
	
	/**
	 * Starts at index 1 to skip the getStackTrace frame. The "FCOCErrLog" test also excludes the
	 * inner stream classes, whose names contain it, and the result is null when no frame matches.
	 */
	private String getFCOCallerClassName(){
	
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();   

		for (int i=1; i<stElements.length; i++) {
			StackTraceElement ste = stElements[i];
		
			if (ste.getClassName().contains("com.synedex") == true
					&& ste.getClassName().contains("FCOCErrLog") == false) {
			
				return ste.getClassName();
			}
		}
	
		return null;
	}
	
	/**
	 * Exact class comparison, so the result can be true only in FILE mode, after anything was
	 * written to the error stream.
	 */
	public boolean errorsOccurred() {
		if(m_oErrOS != null && m_oErrOS.getClass() == CErrFileOutputStream.class)
			return ((CErrFileOutputStream)m_oErrOS).hasBeenUsed();
		else
			return false;
	}
	
	/**
	 * Falls back from Desktop.edit to the Windows file protocol handler, and then to copying the
	 * path to the clipboard and showing the first failure.
	 */
	public void showLog() {
		try {
			if(m_oLogFile != null)
				Desktop.getDesktop().edit(m_oLogFile);
		} catch (IOException | UnsupportedOperationException e) {
			try {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+m_oLogFile.toURI());
			} catch (Exception ex) {
				StringSelection selection = new StringSelection(m_oLogFile.getAbsolutePath());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(selection, selection);
				
				JOptionPane.showMessageDialog (null, e.getLocalizedMessage()+System.lineSeparator()+
						"Path has been copied to clipboard.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Sends three multipart parts in order: errorApp, password and the zipped log under the name
	 * "<log name>.zip". Any failure, including a non-200 status or an "Error:" answer, ends in the
	 * manual-send dialog.
	 */
	public void sendLog() {		
		String szUserAgent = getClass().toString();		
		String szTwoHyphens = "--";
		String szBoundary = "----AcmeFormBoundaryePkpFF7tjBAqx29L";
		String szCrLf = "\r\n";
		JEditorPane errMsg = new JEditorPane();
		
		errMsg.addHyperlinkListener(this);
		errMsg.setContentType("text/html");
		errMsg.setOpaque(false);
		errMsg.setEditable(false);
		
		try {
			URL url = new URL(m_szPOSTURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
									
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", szUserAgent);						
			connection.setUseCaches(false);
			connection.setDoOutput(true);					

			DataOutputStream request;
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+szBoundary);	
			// Every request property is set before getOutputStream, because HttpURLConnection
			// rejects property changes once it is connected.
			request = new DataOutputStream(connection.getOutputStream());

			request.writeBytes(szTwoHyphens + szBoundary + szCrLf);
			request.writeBytes("Content-Disposition: form-data; name=\"errorApp\"" + szCrLf + szCrLf);
			request.writeBytes(m_szErrorApp + szCrLf);
			request.writeBytes(szTwoHyphens + szBoundary + szCrLf);
			request.writeBytes("Content-Disposition: form-data; name=\"password\"" + szCrLf + szCrLf);
			request.writeBytes(m_szPassword + szCrLf);
			request.writeBytes(szTwoHyphens + szBoundary + szCrLf);			
			request.writeBytes("Content-Disposition: form-data; name=\"logfile\"; filename=\""+m_oLogFile.getName()+".zip\"" + szCrLf);
			request.writeBytes("Content-Type: application/zip, application/octet-stream" + szCrLf);
			request.writeBytes(szCrLf);
			
			// The zip is built next to the log as "<log path>.zip" and deleted after its bytes are
			// copied into the request; it holds the log as written so far.
			FileOutputStream zipFileOut = new FileOutputStream(m_oLogFile.getAbsolutePath()+".zip");
			ZipOutputStream zipOut = new ZipOutputStream(zipFileOut);		
			File fileToZip = new File(m_oLogFile.getAbsolutePath());
			FileInputStream logFileIn = new FileInputStream(fileToZip);		
			zipOut.putNextEntry(new ZipEntry(fileToZip.getName()));		
			byte[] bytes = new byte[1024];
			int length;
			
			while((length = logFileIn.read(bytes)) >= 0) {
			    zipOut.write(bytes, 0, length);
			}
			
			zipOut.close();
			logFileIn.close();
			zipFileOut.close();
			
			ByteArrayInputStream fileIn = new ByteArrayInputStream(Files.readAllBytes(Paths.get(m_oLogFile.getAbsolutePath()+".zip")));
			// For a ByteArrayInputStream, available() is the full remaining length, so the single
			// read fills the array.
			byte[] fileBytes = new byte[fileIn.available()];
			
			fileIn.read(fileBytes);
			request.write(fileBytes);
			fileIn.close();
			
			Files.delete(Paths.get(m_oLogFile.getAbsolutePath()+".zip"));

			request.writeBytes(szCrLf);
			request.writeBytes(szTwoHyphens + szBoundary + szTwoHyphens + szCrLf);
			request.flush();
			request.close();
			
			// Completes the request and blocks until the status line arrives.
			int responseCode = connection.getResponseCode();
			
			if(responseCode == HttpURLConnection.HTTP_OK) { // if response code = 200
		      InputStream responseStream = new BufferedInputStream(connection.getInputStream());

		      BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
		      		
		      String line = "";
		      StringBuilder stringBuilder = new StringBuilder();

		      while((line = responseStreamReader.readLine()) != null) {
		         stringBuilder.append(line).append("\n");
		      }
		      
		      responseStreamReader.close();
		      responseStream.close();

		      String szAnswer = stringBuilder.toString();
		      
		      if(szAnswer.contains("Error:")){
		    	  // System.err is the redirected stream at this point, so in FILE mode this note
		    	  // goes into the log file itself.
		    	  System.err.println("FCOCErrLog - Error detected in sendLog server answer: "+szAnswer);
		    	  
		    	  throw new Exception();
		      }
		      else{
		    	  // Goes through the redirected System.out, so in POPUPS mode the server answer
		    	  // appears in its own dialog.
		    	  System.out.println(szAnswer);
		    	  
		    	  connection.disconnect();
		    	  
		    	  errMsg.setText("<html>Report sent to Acme support team. Thank you !</html>");
		    	  JOptionPane.showMessageDialog (null, errMsg, "Error log",
		  				JOptionPane.INFORMATION_MESSAGE);
		      }
		}
		else{
			System.err.println("FCOCErrLog - Error detected in sendLog server response code: "+responseCode);
			  
			throw new Exception();
		}						
			
		} catch (Exception e) {
			// Only FILE mode has a log file to name.
			errMsg.setText("<html>Automatic sending error. Please send \""+((m_oLogFile != null) ? m_oLogFile.getAbsolutePath() : "the log")+
					"\" to <a href='mailto:support@acme.example'>support@acme.example</a></html>");
			
			JOptionPane.showMessageDialog (null, errMsg, "Error log",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * m_oLogFile is set only in FILE mode.
	 */
	public String getLogFilepath() {
		return m_oLogFile.getAbsolutePath();
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Reacts only to clicks; hover events are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            URL url = e.getURL();
            
            try
            {
            	Desktop.getDesktop().browse(url.toURI());
            } catch (IOException e1) {
				e1.printStackTrace();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
        }
	}	
}
