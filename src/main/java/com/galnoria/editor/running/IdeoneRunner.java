/*
 * Submits a source file and program input to a remote compile-and-run web service, then polls the
 * service's result page and records progress for other threads to read. run() first calls
 * sendCode(), which posts a multipart form and keeps the redirect Location header as the
 * submission path. Up to four polls through checkRunResponse() then parse the returned HTML with
 * HtmlCleaner and XPath into the result, stdout, stderr and compiler-info fields. runStatus and
 * runStatusDesc are volatile, and runStatus is written after the result fields, so a reader that
 * sees DONE_SUCCESS also sees those fields.
 */
package com.galnoria.editor.running;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpException;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class IdeoneRunner implements Runnable {

	/**
	 * Separates the multipart parts. The Content-Type header and every part written by
	 * createPOSTParam and createPOSTParamFile must use this same value.
	 */
	private static final String HTTP_REQUEST_BOUNDARY = "----WebKitFormBoundaryKETXKeROOpmW2pQC";

	/**
	 * The Location value from sendCode is appended with no separator, so a path such as "/abc123"
	 * gives the page URL base + "/abc123", and checkRunResponse uses "abc123" as the id.
	 */
	private final static String IDEONE_CHECK_RESPONSE_URL = "http://ideone.com";

    private final static String IDEONE_CODE_SUBMIT_URL = "http://ideone.com/ideone/Index/submit/";
    
    public enum CONNECTION_STATUS { ATTEMPTING, DONE_SUCCESS, DONE_FAILED }
    
    private File sourceFile = null;
    private String input = "";
    /**
     * Sent as the "lang" form field; when it equals
     * IdeoneConsoleActivity.IDEONE_LANGUAGE_CODE_JAVA, the source is rewritten before upload.
     */
    private int languageCode = 1;
    
    /**
     * Location header of the submit response; stays null until sendCode reads it.
     */
    private String ideoneSubmissionCode = null;
    
    /**
     * Volatile, so a value set from another thread is seen at run()'s next check; it is only
     * checked before submission and before each poll, never during a sleep or request.
     */
    private volatile boolean interrupted = false;

	private String returnedStdOut = "";
	private String returnedResult = "";
	private String returnedStdErr = "";

	private String compilationInfo = "";

	private volatile String runStatusDesc;
	private volatile CONNECTION_STATUS runStatus;
    
    /**
     * Starts in ATTEMPTING with a description, so a watcher has a status to show before run()
     * begins.
     */
    public IdeoneRunner(File sourceFile, String input, int languageCode) {
    	this.sourceFile = sourceFile;
    	this.input = input;
    	this.languageCode = languageCode;
    	this.runStatusDesc = "Connecting..";
    	this.runStatus = CONNECTION_STATUS.ATTEMPTING;
    }

	public void run() {
		try {
			// If the flag is already set, no request is made, every poll block is skipped, and the
			// run ends as "Interrupted.".
			if (!interrupted) {
				sendCode();
				// Without a Location path there is no result page to poll.
				if (ideoneSubmissionCode == null || ideoneSubmissionCode.length() <= 0) {
					this.runStatusDesc = "Failed to compile. Unexpected response (7).";
					this.runStatus = CONNECTION_STATUS.DONE_FAILED;
					return;
				}
			}

			this.runStatusDesc = "Code is being compiled.";
			
			// The four blocks wait 1, 1.5, 2.5 and 3.5 seconds before polling, 8.5 seconds in all
			// plus request time; each runs only while no result is found and no stop is requested.
			boolean foundResult = false;
			if (!foundResult && !interrupted) {
				Thread.sleep(1000);
				this.runStatusDesc = "Attempting to read results. Attempt #1.";
				foundResult = checkRunResponse();
			}
			if (!foundResult && !interrupted) {
				this.runStatusDesc = "Waiting..";
				Thread.sleep(1500);
				this.runStatusDesc = "Attempting to read results. Attempt #2.";
				foundResult = checkRunResponse();
			}
			if (!foundResult && !interrupted) {
				this.runStatusDesc = "Waiting..";
				Thread.sleep(2500);
				this.runStatusDesc = "Attempting to read results. Attempt #3.";
				foundResult = checkRunResponse();
			}
			if (!foundResult && !interrupted) {
				this.runStatusDesc = "Waiting..";
				Thread.sleep(3500);
				this.runStatusDesc = "Attempting to read results. Attempt #4.";
				foundResult = checkRunResponse();
			}
			// A false result comes from either a timeout or a stop; the flag tells them apart.
			if (foundResult) {
				this.runStatusDesc = "Done.";
				this.runStatus = CONNECTION_STATUS.DONE_SUCCESS;
			} else {
				if (!interrupted) {
					this.runStatusDesc = "Failed to compile. Response timeout (5).";
					this.runStatus = CONNECTION_STATUS.DONE_FAILED;
				} else {
					this.runStatusDesc = "Interrupted.";
					this.runStatus = CONNECTION_STATUS.DONE_FAILED;
				}
			}
		} catch (MalformedURLException e) {
			this.runStatusDesc = "Failed to compile. Can not connect to host (1).";
			this.runStatus = CONNECTION_STATUS.DONE_FAILED;		
		} catch (IOException e) {
			this.runStatusDesc = "Failed to compile. Can not connect to host (2).";
			this.runStatus = CONNECTION_STATUS.DONE_FAILED;		
		} catch (HttpException e) {
			this.runStatusDesc = "Failed to compile. Can not connect to host (3).";
			this.runStatus = CONNECTION_STATUS.DONE_FAILED;		
		} catch (InterruptedException e) {
			this.runStatusDesc = "Failed to compile. Internal error (4).";
			this.runStatus = CONNECTION_STATUS.DONE_FAILED;		
		} catch (XPatherException e) {
			this.runStatusDesc = "Failed to compile. Invalid compilation response (6).";
			this.runStatus = CONNECTION_STATUS.DONE_FAILED;		
		} catch (OutOfMemoryError e) {
			this.runStatusDesc = "Failed. Response too big. Out of memory (7).";
			this.runStatus = CONNECTION_STATUS.DONE_FAILED;		
		}
	}

	/**
	 * Needs a non-null submission path from sendCode; with null, the substring call throws
	 * NullPointerException.
	 */
	public boolean checkRunResponse() throws XPatherException, IOException {
		return stripRunHtml(IDEONE_CHECK_RESPONSE_URL + ideoneSubmissionCode, ideoneSubmissionCode.substring(1));
	}

	/**
	 * Fetches the page and finds the li whose id is "li_" + submitId. From it, the span in the
	 * second div gives the status text, the pre in the fourth div gives stdout and the pre in the
	 * fifth div gives stderr. Returns true once output or error text exists, or once the status is
	 * neither "Compilation" nor "Running".
	 */
	private boolean stripRunHtml(String htmlUrl, String submitId) throws XPatherException, IOException {
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(htmlUrl).openConnection();
			TagNode node = cleaner.clean(conn.getInputStream());
			// //*[@id='li_67RsGI']
			Object[] resultNodes = node.evaluateXPath("//li[@id='li_"+submitId+"']");
			// A missing li means the page does not list the submission yet, so run() polls again.
			if (resultNodes == null || resultNodes.length <= 0) {
				return false;
			} else {
			    TagNode resultsNode = (TagNode)resultNodes[0];
			    Object[] resultNode = resultsNode.evaluateXPath("div[2]/p/span");
			    if (resultNode != null && resultNode.length > 0) {
				    this.returnedResult = asString((((TagNode)resultNode[0]).getText()));
			    }

				Object[] outputNode = resultsNode.evaluateXPath("div[4]/pre");
				if (outputNode != null && outputNode.length > 0) {
					this.returnedStdOut = asString((((TagNode)outputNode[0]).getText()));
					// Drops the leading label, so "output: 42" becomes "42".
					if (this.returnedStdOut != null && this.returnedStdOut.startsWith("output:")) {
						this.returnedStdOut = this.returnedStdOut.replaceFirst("output:", "").trim();
					}
				}

				Object[] errNode = resultsNode.evaluateXPath("div[5]/pre");
				if (errNode != null && errNode.length > 0) {
					this.returnedStdErr = asString((((TagNode)errNode[0]).getText()));
					if (this.returnedStdErr != null && this.returnedStdErr.startsWith("output:")) {
						this.returnedStdErr = this.returnedStdErr.replaceFirst("output:", "").trim();
					}
					if (this.returnedStdErr != null) {
						// Only stderr and compiler info are HTML-unescaped; for example "&lt;"
						// becomes "<" here but stays as is in stdout.
						this.returnedStdErr = StringEscapeUtils.unescapeHtml(this.returnedStdErr).trim();
					}
				}

				// Searched across the whole page, not only inside the submission's li.
				Object[] compInfoNode = node.evaluateXPath("//div[@id='err']/pre");
				if (compInfoNode != null && compInfoNode.length > 0 ) {
					this.compilationInfo = StringEscapeUtils.unescapeHtml(trimStr((((TagNode)compInfoNode[0]).getText())));
				}

				// && binds tighter than ||, so either an output pre or an error pre ends polling.
				// A status of "Running" with neither pre returns false.
				if (outputNode != null && outputNode.length > 0 || errNode != null && errNode.length > 0) {
					return true;
				} else if (resultNode != null && resultNode.length > 0) {
					// Any other status text, including an empty one, counts as finished.
					if (!"Compilation".equals( this.returnedResult.trim() ) &&
							!"Running".equals( this.returnedResult.trim() )) {
						// Done or failed
						return true;
					}
				}
			}
	    } finally {
			// Runs even when parsing throws, so each poll releases its connection.
			if (conn != null) {
		    	conn.disconnect();
	    	}
	    }
		return false;
	}

	/**
	 * Null gives ""; otherwise returns the trimmed text. trimStr below does the same.
	 */
	private String asString(StringBuffer sb) {
		return sb == null ? "" : sb.toString().trim();
	}
	
	private String trimStr(StringBuffer text) {
		return text != null ? text.toString().trim() : "";
	}

	/**
	 * Builds the multipart body in field order and posts it with redirects off; a status of 400 or
	 * above becomes an HttpException, which run() reports as code (3).
	 */
	private void sendCode() throws MalformedURLException, IOException, HttpException {
		URL url = new URL(IDEONE_CODE_SUBMIT_URL);

		HttpURLConnection connection = null;
        try {
        	connection = (HttpURLConnection)url.openConnection();
        	// This connection does not follow the redirect, so its Location header stays readable
        	// below; other connections keep following redirects.
        	connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + HTTP_REQUEST_BOUNDARY);
            // Zero means no timeout in HttpURLConnection, so a stalled server blocks this thread.
            connection.setConnectTimeout(0);
            connection.setReadTimeout(0);

            OutputStreamWriter requestStream = new OutputStreamWriter(connection.getOutputStream());
            // The body opens with one boundary line, and each part ends with the next boundary
            // line, so the parts chain.
            requestStream.append("--" + HTTP_REQUEST_BOUNDARY + "\r\n");
            // POST DATA
            requestStream.append(createPOSTParam("lang", String.valueOf(this.languageCode)));
            requestStream.append(createPOSTParam("run", "1")); // Submit for execution?
            requestStream.append(createPOSTParam("private", "1")); // Private?
            requestStream.append(createPOSTParam("Submit", "submit"));
            // Writes straight to the stream because it has to read the file.
            createPOSTParamFile(requestStream, "file", this.sourceFile);
            requestStream.append(createPOSTParam("syntax", "0")); // syntax highlight mode
            requestStream.append(createPOSTParam("input", input)); // program input
            requestStream.append(createPOSTParam("note", "")); // note for private
            requestStream.flush();
            requestStream.close();

            // Sends the request and reads the status line.
            int errorCode = connection.getResponseCode();
            if (errorCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream errorStream = connection.getErrorStream();
                try {
	                String errorData = errorStream != null ? streamToString(errorStream) : "";
	                throw new HttpException("Error code: " +  errorCode + " / " + errorData);
                } finally {
                	 if (errorStream != null) {
                     	errorStream.close();
                     }
                }
            }
            
            // With redirects off, a 3xx response's Location is the result-page path; a response
            // without one leaves null, which run() reports as code (7).
            ideoneSubmissionCode = connection.getHeaderField("location");
	    } finally {
	    	if (connection != null) {
		    	connection.disconnect();
	    	}
	    }
	}

	/**
	 * Reads line by line and appends "\n" after each line, so CRLF becomes LF and the last line
	 * also ends with "\n"; it decodes with the platform default charset.
	 */
	private static String streamToString(InputStream resultStream)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(resultStream));
        try {
	        StringBuffer response = new StringBuffer();
			String line = reader.readLine();
			while ((line != null)) {
			    response.append(line + "\n");
			    line = reader.readLine();
			}
	        return response.toString();
        } finally {
        	if (reader != null) {
                reader.close();
            }
        }
	}

	/**
	 * For ("run", "1") the result is the disposition header, an empty line, "1", CRLF, then the
	 * boundary and CRLF.
	 */
	private String createPOSTParam(String paramName, String paramValue) {
		return  "Content-Disposition: form-data; name=\"" + paramName + "\"\r\n\r\n" +
				paramValue + "\r\n--" + HTTP_REQUEST_BOUNDARY + "\r\n";
	}
	
	/**
	 * Java source is read whole: the first package declaration is removed, and the first "public
	 * class" at the start or after ";" loses "public". Other languages are copied line by line
	 * with "\n" endings.
	 */
	private void createPOSTParamFile(OutputStreamWriter stream, String paramName, File paramValuefile) throws IOException {
		FileReader fr = new FileReader(paramValuefile);
		BufferedReader br = new BufferedReader(fr);
		try {
			stream.append("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n\r\n");
	        if (languageCode == IdeoneConsoleActivity.IDEONE_LANGUAGE_CODE_JAVA) {
	        	// For example, "package a.b;\npublic class Main {" becomes "\npublic class Main
	        	// {", then "\nclass Main {": ^ matches the start and the newline is kept in group
	        	// 2.
	        	String inputFile = IOUtils.toString(br);
	        	// Remove package spec
	        	inputFile = inputFile.replaceFirst("(?m)^\\s*package\\s+.*;", "");
	        	// Public class is not allowed
	        	inputFile = inputFile.replaceFirst("(^|;)(\\s*)public(\\s+class\\s)", "$1$2$3");
        		stream.append(inputFile);
	        } else {
				String line = br.readLine();
				while ((line != null)) {
				    stream.append(line + "\n");
				    line = br.readLine();
				}
	        }
	        // Closes the file part so the next field starts on a fresh boundary.
	        stream.append("\r\n--" + HTTP_REQUEST_BOUNDARY + "\r\n");
		} catch (Throwable t) {
		} finally {
			if (br != null) {
				br.close();
			}
			if (fr != null) {
				fr.close();
			}
		}
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * Setting true asks run() to stop at its next check; a request or sleep already under way
	 * still finishes.
	 */
	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public String getRunStatusDesc() {
		return runStatusDesc;
	}

	public void setRunStatusDesc(String runStatusDesc) {
		this.runStatusDesc = runStatusDesc;
	}

	public String getReturnedStdOut() {
		return returnedStdOut;
	}

	public void setReturnedStdOut(String returnedStdOut) {
		this.returnedStdOut = returnedStdOut;
	}

	public String getReturnedResult() {
		return returnedResult;
	}

	public void setReturnedResult(String returnedResult) {
		this.returnedResult = returnedResult;
	}

	public String getReturnedStdErr() {
		return returnedStdErr;
	}

	public void setReturnedStdErr(String returnedStdErr) {
		this.returnedStdErr = returnedStdErr;
	}

	public CONNECTION_STATUS getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(CONNECTION_STATUS runStatus) {
		this.runStatus = runStatus;
	}

	public String getCompilationInfo() {
		return compilationInfo;
	}

	public void setCompilationInfo(String compilationInfo) {
		this.compilationInfo = compilationInfo;
	}
}
