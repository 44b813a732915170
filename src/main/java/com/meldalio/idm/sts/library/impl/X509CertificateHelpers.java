package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.STSRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.security.utils.JavaUtils;

final class X509CertificateHelpers {

  public static final String CERT_DELIMITER_START     = "-----BEGIN CERTIFICATE-----";
  public static final String CERT_DELIMITER_END       = "-----END CERTIFICATE-----";
  public static final String CACERTS_DEFAULT_PATH     = System.getProperty("java.home") + "/lib/security/cacerts";
  public static final String CACERTS_DEFAULT_PASSWORD = "changeit";

  public static final String SYSTEM_PROPERTY_CACERTS_PATH     = "javax.net.ssl.trustStore";
  public static final String SYSTEM_PROPERTY_CACERTS_PASSWORD = "javax.net.ssl.trustStorePassword";

  private static Logger logger = Logger.getLogger(X509CertificateHelpers.class.getCanonicalName());

  /**
   * Reads an X.509 certificate from a file.
   * <p/>
   * <p>Any leading or trailing characters that are not part of the certificate itself are ignored
   * by this function.
   * In particular, the function will accept PEM files containing leading or trailing
   * descriptive text like in the following example:
   * </p><pre>
   * OpenSSL would create a certificatate ready for uploading to a web server.         <-- reader will ignore this
   * -----BEGIN CERTIFICATE-----                                                       <-+-- reader will read from here
   * ...base64 encoded certificate data...                                            <  |
   * ...base64 encoded certificate data...                                            <  |
   * -----END CERTIFICATE-----                                                        <-+
   *</pre>
   *
   * @param file The path to the file, absolute or relative to the working directory of the vm.
   * @return The loaded certificate, or null if the file contains no certificate delimiters.
   * @throws FileNotFoundException when the file does not exist or cannot be opened.
   * @throws IOException           when the file cannot be read.
   * @throws CertificateException  when the file does not contain a valid and complete certificate.
   */
  public static X509Certificate readFromFile(String file) throws FileNotFoundException, IOException, CertificateException {
    byte[] fileData = JavaUtils.getBytesFromFile(file);

    //cut out the certificate
    String certString = new String(fileData);
    // Text outside the PEM markers is dropped here; when either marker is absent the caller gets
    // null rather than an exception.
    certString = substringAround(certString, X509CertificateHelpers.CERT_DELIMITER_START, X509CertificateHelpers.CERT_DELIMITER_END);
    if (certString == null) {
      return null;
    }

    // The bytes passed on still carry the BEGIN/END lines, which the X.509 factory needs to
    // recognise the PEM form.
    ByteArrayInputStream certStream = new ByteArrayInputStream(certString.getBytes());

    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The factory parses only the first certificate in the stream, so any later certificates in
    // the cut-out text are ignored.
    X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
    return cert;
  }

  /**
   * Finds the substring between two delimiters within a string.
   * <p>Example: <code>substringAround("bmJhZmZmK=Bob+dGVzdA=", "=", "=")</code> will return <code>"=Bob+dGVzdA="</code>.</p>
   *
   * @param string         The string to scan.
   * @param startDelimiter The (first occurrence of) leftmost delimiter.
   * @param endDelimiter   The (last occurrence of) rightmost delimiter.
   * @return The string including both delimiters and anything between them or null if no match was found.
   */

  public static String substringAround(String string, String startDelimiter, String endDelimiter) {
    if (string == null || startDelimiter == null || endDelimiter == null) {
      return null;
    }

    final int startIndex = string.indexOf(startDelimiter);
    // lastIndexOf makes the match span to the final end delimiter, so a file with several
    // certificates yields all of them from the first start marker onward.
    final int endIndex = string.lastIndexOf(endDelimiter);
    String substr = null;

    // Both indices come from indexOf/lastIndexOf, so the range checks only reject -1; startIndex <
    // endIndex also rejects an end delimiter that occurs only before the start delimiter.
    if (startIndex >= 0  &&  startIndex < string.length() &&
        endIndex >= 0  &&  endIndex < string.length()  &&
        startIndex < endIndex) {
      // The end index is pushed past the end delimiter so both delimiters stay in the result, e.g.
      // "xx-A-yy-B-zz" with "-A-" and "-B-" gives "-A-yy-B-".
      substr = string.substring(startIndex, endIndex+endDelimiter.length());
    }

    return substr;
  }


  /**
   * Tries to fetch the value of an attribute/field from a distinguished name.
   * @param dn The distinguished name to scan.
   * @param attributeName The attribute to look for.
   * @return The value of the field, null if not found.
   */

  public static String getDnAttribute(String dn, String attributeName) {
    if (dn == null || attributeName == null) {
      return null;
    }

    String attributeValue = null;

    final int dnLength = dn.length();
    final String startDelimiter = attributeName  + '=';
    final String endDelimiter   = ",";
    // This matches the first occurrence anywhere, so "CN" would also match inside an attribute
    // such as "XCN=", e.g. "OU=a,XCN=b,CN=c" gives "b" for "CN".
    int startIndex = dn.indexOf(startDelimiter);
    if (startIndex >= 0  &&  startIndex < dnLength) {
      startIndex += startDelimiter.length();
      // The value ends at the next comma, so a value containing an escaped comma is cut short;
      // with no comma the value runs to the end of the string.
      int endIndex = dn.indexOf(endDelimiter, startIndex);
      if (endIndex < 0  ||  endIndex >= dnLength) {
        endIndex = dnLength;
      }
      attributeValue = dn.substring(startIndex, endIndex);
    }

    return attributeValue;
  }


  /**
   * Checks if the certificates signature was issued by a trusted certificate authority.
   * <p>Note that this method does <b>not</b> check the CRL.</p>
   *
   * @param cert       The certificates to check.
   * @param truststore The truststore containing the certificates of trusted authorities.
   * @return True when the signature is valid.
   */

  public synchronized static boolean isSignedByTrustedAuthority(X509Certificate cert, KeyStore truststore) throws GeneralSecurityException {
    final String method = "isSignedByTrustedAuthority() : ";

    //generate a certification path and a validator for it.
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The path holds only the given certificate, so it validates only when that certificate was
    // issued directly by an anchor in the truststore.
    CertPath certPath = cf.generateCertPath(Arrays.asList(new X509Certificate[]{cert}));
    CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());

    //run the validation.
    PKIXParameters validationParams = new PKIXParameters(truststore);
    //revocation checking is switched off.
    validationParams.setRevocationEnabled(false);

    // Only CertPathValidatorException maps to false; other GeneralSecurityExceptions propagate to
    // the caller.
    boolean isValid = false;
    try {
      certPathValidator.validate(certPath, validationParams);
      //no exception was thrown.
      isValid = true;
    } catch (CertPathValidatorException e) {
      //certificates path did not validate
      logger.log(Level.WARNING, method + "certificate path validation failed: " + e, e);
    }

    return isValid;
  }

  /**
   * Returns the keystore named by javax.net.ssl.trustStore, or the JRE cacerts file when that
   * property is unset.
   */
  public static KeyStore loadCacerts() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
    String method = "loadCacerts() : ";

    //the system properties will override the default path + password when set.
    String cacertsPath = System.getProperty(SYSTEM_PROPERTY_CACERTS_PATH, CACERTS_DEFAULT_PATH);
    // The password array is wiped in the finally block below, so it must not be used after the try
    // statement.
    char[] cacertsPassword = System.getProperty(SYSTEM_PROPERTY_CACERTS_PASSWORD, CACERTS_DEFAULT_PASSWORD).toCharArray();

    File cacertsFile = new File(cacertsPath);
    FileInputStream cacertsStream = null;
    KeyStore cacerts;

    try {
      cacertsStream = new FileInputStream(cacertsFile);
      cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
      cacerts.load(cacertsStream, cacertsPassword);
    } catch (IOException e) {
      String m = "error while reading truststore " + cacertsFile + ": "+e;
      logger.log(Level.WARNING, method + m, e);
      throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), m);
    } finally {
      //prevent this sensitive data from sticking around unnecessarily.
      Arrays.fill(cacertsPassword, '\0');
      if (cacertsStream != null) {
        try {
          // A failure while closing is only logged, so an already loaded keystore is still
          // returned.
          cacertsStream.close();
        } catch (IOException e) {
          logger.log(Level.WARNING, method + "IOException while closing stream on " + cacertsFile, e);
        }
      }
    }

    return cacerts;
  }

}
