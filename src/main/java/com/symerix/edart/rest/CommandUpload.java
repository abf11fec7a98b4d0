/*
 * Posts a file as multipart form data to the remote upload servlet and returns the response text.
 * The servlet path depends on whether the host is localhost, and the servlet class on whether the
 * upload type is hydro. Credentials, the optional company, qualification and type go as text parts
 * ahead of the file part, and run must be called only after parsing has filled the required fields
 * and checked that the source file exists. The response is optionally copied to an output file.
 */
package com.symerix.edart.rest;

import static com.symerix.edart.rest.Constants.*;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.URI;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

@Parameters(separators = "=")
public class CommandUpload {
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
    @Parameter(names = "-source", required = true, converter = FileConverter.class, validateValueWith = FileValidator.class, description = "Path to the file to upload")
    private File sourceFile;
    @Parameter(names = {"-o", "-output"}, converter = FileConverter.class)
    private File outputFile;
    /**
     * When present it both selects the servlet class and is sent as its own form field.
     */
    @Parameter(names = "-type", description = "Some uploads are binary files, such as hydro, so we need to specify type")
    private String uploadType;

    /**
     * Builds the target URL and client, assembles the multipart body, sends one request and reads
     * the whole response as UTF-8 before closing the client.
     */
    public String run() throws Exception {
        String servletPath = "/j2ee/servlet/";
        String servletClass = "com.symerix.xml.upload.edart.EDartXMLUpload";

        // Check whether it is deployed locally
        boolean local = "localhost".equalsIgnoreCase(hostUri.getHost());
        if (local) {
                // Local deployments serve uploads under a different path; the check matches only
                // the host name localhost, in any case.
                servletPath = "/edart/upload/";
        }

        // Matched case-insensitively, so HYDRO or Hydro also selects the hydro servlet; any other
        // value keeps the default XML servlet but is still sent as a field.
        if (uploadType != null && uploadType.toLowerCase().equals("hydro"))
            servletClass = "com.symerix.xml.upload.edart.EDartHydroUpload";

        URI servletUri = hostUri.resolve(servletPath).resolve(servletClass);

        CloseableHttpClient client;
        if (local) {
            // Trust own CA and all self-signed certs on a local deployment
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).setSecureRandom(null).useProtocol("TLS")
                    .build();
            // The host name verifier does no checks, so the certificate need not name localhost.
            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, new NoopHostnameVerifier());
            client = HttpClientBuilder.create().setSSLSocketFactory(sslSocketFactory).build();
        } else {
            client = HttpClientBuilder.create().build();
        }
        HttpClientContext clientContext=HttpClientContext
                .create();

        // Parts are added in order: username, password, then company, qualification and type only
        // when set, and the file last.
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        FormBodyPart usernameBodyPart = FormBodyPartBuilder.create().setName(USERNAME_PARAM).setBody(new StringBody(username, ContentType.TEXT_PLAIN))
                .build();
        entityBuilder.addPart(usernameBodyPart);
        FormBodyPart passwordBodyPart = FormBodyPartBuilder.create().setName(PASSWORD_PARAM).setBody(new StringBody(password, ContentType.TEXT_PLAIN))
                .build();
        entityBuilder.addPart(passwordBodyPart);
        if (company != null) {
            entityBuilder
                    .addPart(FormBodyPartBuilder.create().setName(COMPANY_PARAM).setBody(new StringBody(company, ContentType.TEXT_PLAIN)).build());
        }
        if (qualification != null) {
            entityBuilder.addPart(
                    FormBodyPartBuilder.create().setName(QUALIFICATION_PARAM).setBody(new StringBody(qualification, ContentType.TEXT_PLAIN)).build());
        }
        if (uploadType != null) {
            entityBuilder
                    .addPart(FormBodyPartBuilder.create().setName(UPLOADTYPE_PARAM).setBody(new StringBody(uploadType, ContentType.TEXT_PLAIN)).build());
        }
        // The file goes in a part named FILE, labelled application/xml whatever its contents, with
        // its own name as the file name.
        entityBuilder.addBinaryBody("FILE", sourceFile, ContentType.APPLICATION_XML, sourceFile.getName());

        HttpEntity entity = entityBuilder.build();

        ByteArrayOutputStream out = new ByteArrayOutputStream((int) entity.getContentLength());
        entity.writeTo(out);

        HttpPost httpPost = new HttpPost(servletUri);
        httpPost.setEntity(entity);

        HttpResponse response = client.execute(httpPost, clientContext);

        HttpEntity responseEntity = response.getEntity();

        // Reading the body before close matters, since closing the client releases its
        // connections.
        String responseBody = EntityUtils.toString(responseEntity, "UTF-8");
        client.close();

        // PrintWriter creates the file or truncates an existing one; the body is returned either
        // way.
        if (outputFile != null) {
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

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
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
