/*
 * Sends a form-encoded POST to the remote download servlet and returns the response text. Values
 * bound to the fields by the parser become form fields, unknown options of the form -key=value are
 * appended as further fields, and run must be called only after parsing has filled the required
 * fields. A host named localhost gets a different servlet path and a client that accepts
 * self-signed certificates. The response is optionally copied to an output file.
 */
package com.symerix.edart.rest;

import static com.symerix.edart.rest.Constants.*;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

@Parameters(separators = "=")
public class CommandDownload {
    @Parameter(names = "-url", required = true, converter = UriConverter.class, description = "URL of the edart environment, eg. https://edart.example")
    private URI hostUri;
    @Parameter(names = "-username", required = true)
    private String username;
    @Parameter(names = "-password", required = true)
    private String password;
    @Parameter(names = "-supercompany")
    private String company;
    @Parameter(names = "-superqualification")
    private String qualification;
    @Parameter(names = {"-o", "-output"}, converter = FileConverter.class)
    private File outputFile;
    @Parameter(names = "-type", required = true, description = "Download type")
    private String downloadType;

    private final static Logger logger = Logger.getLogger(CommandDownload.class);

    /**
     * Builds the client and the form, sends one request, reads the whole body as UTF-8, closes the
     * client, and writes the body to the output file when one was given.
     */
    public String run(List<String> unknownOptions) throws Exception {
        // default to post to the main the servlet configured within the EDART
        // application
        URI servletUri;
        boolean local = "localhost".equalsIgnoreCase(hostUri.getHost());

        if (!local) {
            servletUri = hostUri.resolve("/j2ee/servlet/com.symerix.xml.download.edart.EdartXMLDownload");
        } else
            servletUri = hostUri.resolve("/edart/download/com.symerix.xml.download.edart.EdartXMLDownload");

        CloseableHttpClient client;
        if (local) {
            // Trust own CA and all self-signed certs on a local deployment
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).setSecureRandom(null).useProtocol("TLS")
                    .build();
            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, new NoopHostnameVerifier());
            client = HttpClientBuilder.create().setSSLSocketFactory(sslSocketFactory).build();
        } else {
            client = HttpClientBuilder.create().build();
        }
        HttpClientContext clientContext = HttpClientContext
                .create();

        // Fields go in this order: credentials, the optional company and qualification only when
        // given, the download type, then the forwarded options.
        List<NameValuePair> postParams = new ArrayList<>();

        postParams.add(new BasicNameValuePair(USERNAME_PARAM, username));
        postParams.add(new BasicNameValuePair(PASSWORD_PARAM, password));
        if (company != null) {
            postParams.add(new BasicNameValuePair(COMPANY_PARAM, company));
        }
        if (qualification != null) {
            postParams.add(new BasicNameValuePair(QUALIFICATION_PARAM, qualification));
        }
        postParams.add(new BasicNameValuePair(DOWNLOADTYPE_PARAM, downloadType));

        for (String entry: unknownOptions) {
            // Splits at the first equals sign only, so "-filter=a=b" yields key "filter" and value
            // "a=b"; an option without an equals sign gives one element and is skipped.
            String[] arr = entry.split(PARAM_SEPARATOR, 2);
            logger.debug("Checking unknownOptions, arr="+ Joiner.on(',').join(unknownOptions));
            if (arr.length == 2) {
                // substring(1) drops the first character, the expected leading dash; both key and
                // value are trimmed.
                String key = arr[0].substring(1).trim();
                String value = arr[1].trim();
                postParams.add(new BasicNameValuePair(key, value));

                logger.debug(String.format("Added (key,value) to the parameter map: (%s,%s)", key, value));
            }
        }
        // Encodes the fields as application/x-www-form-urlencoded in UTF-8.
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParams, Consts.UTF_8);

        HttpPost httpPost = new HttpPost(servletUri);
        httpPost.setEntity(formEntity);

        HttpResponse response = client.execute(httpPost, clientContext);

        HttpEntity responseEntity = response.getEntity();

        // The body must be read before close, since closing the client releases its connections.
        String responseBody = EntityUtils.toString(responseEntity, "UTF-8");
        client.close();

        if (outputFile != null) {
            // PrintWriter creates the file or truncates an existing one; the same body is still
            // returned for printing.
            PrintWriter pw = new PrintWriter(outputFile, "UTF-8");
            pw.write(responseBody);
            pw.close();
        }

        return responseBody;
    }

    public URI getHostUri() {
        return hostUri;
    }

    public void setHostUri(URI hostUri) {
        this.hostUri = hostUri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getQualification() {
        return qualification;
    }

    public void setQualification(String qualification) {
        this.qualification = qualification;
    }
}
