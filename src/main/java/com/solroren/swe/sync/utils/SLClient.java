package com.solroren.swe.sync.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.solroren.swe.sync.client.SecurityProvider;
import com.solroren.swe.sync.net.R;
import com.solroren.swe.sync.transport.Msg;
import com.solroren.swe.sync.transport.SyncClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class SLClient {
	private static final String checkLicenseMethod = "checkLicense3";
	private static final int TIME_OFFSET = 1114113600;
	private static final int TIME_OFFSET_D = 1114041600;

	// Client key public exponent (base64 encoded bytes)
	private static final String clientKeyPublicExp = "AQAB";
	// Client key public modulus (base64 encoded bytes)
	private static final String clientKeyPublicModulus = "1UIkhyyv2bBa6YWimskSrCI9NpyR7RFpTojFhyAuNoSLeRdO1mcIYTZVGqeNb56jbDTwg+q4yOeyBvyqdjjYcXcCtKNri4Cytx1R6jsSLh2krVl8TOlceF9mtxNybpuDJ1bF+8cvX5rvHVSTQrUe+O0X5ftSNjsEAdtKQ++igkU=";

	// Server key public exponent (base64 encoded bytes)
	private static final String serverKeyPublicExp = "dZh67Q==";
	// Server key public modulus (base64 encoded bytes)
	private static final String serverKeyPublicModulus = "nhuc4OAOpmapEdLKyqPOZppnksW0T94EtffuHb6t0wbzS0JdSRG/kdFm3YAS4rfUYYfy1B0/jsX0ZeJQrANa/JQ9b3QRywsO+uYVbImZZEi32PpiHQaJBYK8xdaGzs7c/VNFH3STw0NZ8rsVWvUk3DiYcaieG+IphNnZLuPxoL0=";

	private static DeviceSpecs deviceSpecs = null;
	private X509Certificate cert;
	private String projId;
	private String orgsId;
	private String mmuId;
	private String name;
	private License license;
	private String newLicense;
	private long currentDelta;
	private PublicKey serverPk;
	private String appVer;
	private static final Logger LOG = Logger.getLogger(SLClient.class);

	// //////////////////////////////////////////////////////////////////////////
	//
	public enum Result {
		AllOk(1, R.string.error_license_all_ok),
		LastDay(0, R.string.error_license_last_day),
		LicenseExpired(-6, R.string.error_license_expired),
		CertificateBroken(-7, R.string.error_license_certificate_broken),
		DeviceNotAuthorized(-8, R.string.error_license_device_not_authorized),
		LicenseServerNotFound(-10, R.string.error_license_server_not_found),
		LicenseBroken(-11, R.string.error_license_license_broken);

		private final int mId;
		private final int mDescId;

		Result(int id, int descId) {
			mId = id;
			mDescId = descId;
		}

		public int getId() {
			return mId;
		}
		public String getDescription(Context context) {
			return context.getString(mDescId);
		}
	};

	//
	// //////////////////////////////////////////////////////////////////////////

	public static Result checkLicense(
			final String dbName,
			final Version version,
			final SecurityProvider securityProvider,
			Msg.LicenseCert ls_cert,
			boolean isLastDay) {
		if (ls_cert != null) {
			try {
				securityProvider.setLsCertificate(dbName,ls_cert);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				ls_cert = securityProvider.getLsCertificate(dbName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if ( null == ls_cert) {
				return isLastDay ? Result.LastDay : Result.CertificateBroken;
			}
		}
		String license = securityProvider.getLicense(dbName);

		final SLClient client = new SLClient(ls_cert.mmuId, ls_cert.orgsId, ls_cert.name, ls_cert.cert, license,
				version.toString());

		return client.check(isLastDay, new Runnable() {
			@Override
			public void run() {
				securityProvider.saveLicense(dbName, client.getNewLicense());
			}
		});
	}

	public static Result checkLicense(final SyncClient.SyncParams syncParams, Msg.LicenseCert ls_cert, boolean isLastDay) {

		return checkLicense(
				syncParams.mDbName,
				syncParams.mAppVersion,
				syncParams.mSecurityProvider,
				ls_cert,
				isLastDay);
	}


	public SLClient(String mmuId, String orgsId, String name, byte[] certificate, String license, String appVer) {
		this.mmuId = mmuId;
		this.orgsId = orgsId;
		this.name = name;
		this.appVer = appVer;
		if (certificate != null) {
			try {
				currentDelta = SNTP.getDeltaTime();

				KeyFactory kf = KeyFactory.getInstance("RSA");
				serverPk = kf.generatePublic(new RSAPublicKeySpec(new BigInteger(1, Base64.decode(serverKeyPublicModulus,
						Base64.DEFAULT)), new BigInteger(1, Base64.decode(serverKeyPublicExp, Base64.DEFAULT))));
				if (null != (cert = parseCert(certificate))) {
					byte[] bprj = cert.getExtensionValue("2.5.29.14");
					projId = bin2hex(bprj).substring(8);
				} else {
					projId = "";
				}
				setLicense(license);

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return;
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	public static void test(final Context ctx) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SLClient.init(ctx);
				new SLClient("F873D147-F8FB-451A-BEFB-F9930D2112FA", "3A1EDE49-A4CE-49D2-8D49-C6B4EB8DABF0",
						"test", hex2bin("3082020C30820175A003020102020101300D06092A864886F70D01010505003016311430120603550403130B536F667453657276654253301E170D3136303530343133303034345A170D3436303530343133303033355A3015311330110603550403130A53616C6573576F726B7330819F300D06092A864886F70D010101050003818D0030818902818100B33AD053AA6FD8DFCD5A45B8C8B244CDE5C575D025B4BF72EE9C78EFE2B0C9840404769EB2E6C02EAFC53572FB8E37D701007B14B54D6B09DB5C4A6D26B8992628E9CBC1EAC4AC0F432925F20CA124AA9C8FCDB1ADC684765CB089061B467D2D18AD92D58C266D3806793EB801FE55B7F7313A8456F7153D61946A5FBC0B05670203010001A36B3069301F0603551D0104183016801476BC9C0598034B24E476A6D4C5226D570198658D300D0603551D0E040604040000000130370603551D120430302E862C687474703A2F2F6B65656C2E736F66747365727665696E632E636F6D2F53574C6963656E73652F636865636B300D06092A864886F70D0101050500038181001D47667B5A58491DCB7AB8B108CEB60C3A3CF5EEA71A96070BA192D0B8B7F86849DEC4D5550B8BDD183B8B7A2C3127E4B15474FDD10EF5EDFC695F8D712587472866E024E7A8E721C240410E7789518270E27A2E42783B3A7CBC49C3F52DA2ED94E8E1938F24A5EE869D2559352488E57665E9072B7A9369C78ADA9C9F3A5F30"),
						"1D47667B5A58491DCB7AB8B108CEB60C3A3CF5EEA71A96070BA192D0B8B7F86849DEC4D5550B8BDD183B8B7A2C3127E4B15474FDD10EF5EDFC695F8D712587472866E024E7A8E721C240410E7789518270E27A2E42783B3A7CBC49C3F52DA2ED94E8E1938F24A5EE869D2559352488E57665E9072B7A9369C78ADA9C9F3A5F30\u00017A3E3754281B122CF9EAF2F8EB03C183CFFD478D359074E08D0446C6EBF7CC913A99584B06F0A9B6B8EC1E929EEA72907AF8D9EF5195DBC8BF9B53CBB528D832AB8604CDE76D3A61EAB6189BAB2ED597A46BE8D923D69930BEFEC905694047D4C73E599F0FCD97385E9E028B637F4E2FA5D340D5896F800B84A447C794ED2649320412202CD0F087BAB91AA7333728C1157C049DA990C84721250893C0101907012080FC1A9A715D3DB77B24BF8BC0F8E65D1046",
						"1.0.0.0");
			}
		}).start();
	}

	public static synchronized void init(Context context) {
		if (deviceSpecs == null)
			deviceSpecs = DeviceSpecs.get(context);

	}

	/**
	 * 
	 * @param cert
	 *            the serialized X509 certificate
	 * @return a X509 certification or null if can't create a new one
	 */
	private X509Certificate parseCert(byte[] cert) {
		try {
			X509Certificate ret = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(cert));
			ret.verify(serverPk);
			return ret;
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getProjectId() {
		return projId;
	}

	public void setLicense(String license) {
		this.license = new License(license, serverPk, (int) (currentDelta / 1000));
	}

	public String getNewLicense() {
		return newLicense;
	}

	/**
	 * 
	 * @param isLastDay
	 *            last day mod (true)
	 * @param onNewLicense
	 *            called when a new license has been received
	 * @return return code of operation: >= 0 if Ok
	 */
	public Result check(boolean isLastDay, final Runnable onNewLicense) {
		Result ret;
		if (cert == null)
			return isLastDay ? Result.LastDay : Result.CertificateBroken;

		ret = license.check();
		if (ret.getId() < Result.LastDay.getId())
			newLicense = "";
		if (ret.getId() < 0 && !isLastDay) {
			if (Result.AllOk == (ret = requestLicense())) {
				ret = license.check();
				if (ret.getId() < Result.LastDay.getId()) {
					newLicense = "";
					if (ret == Result.LicenseExpired)
						ret = Result.DeviceNotAuthorized;
				}
				if (newLicense != null)
					onNewLicense.run();
			}
		} else if (ret.getId() > Result.LastDay.getId()
				&& bin2hex(cert.getSignature()).equalsIgnoreCase(license.certSignature) && !license.dropCoin()) {
		} else
			new Thread(new Runnable() {

				@Override
				public void run() {
					if ( Result.AllOk == requestLicense() && newLicense != null)
						onNewLicense.run();
				}
			}).start();

		if (isLastDay && ret.getId() < Result.LastDay.getId())
			return Result.LastDay;
		else
			return ret;
	}

	private String encodeDevId(String _devId) {
		if (_devId != null && _devId.length() > 0)
			try {
				String ret = "";
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(_devId.getBytes());
				byte[] digest = md5.digest();
				ret = bin2hex(digest);
				return ret;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		return "";
	}

	private Result requestLicense() {
		byte[] resp = null;
		long timeStamp = (System.currentTimeMillis() + currentDelta) / 1000 - TIME_OFFSET;

		try {
			String urlStr = getUrl();
			if (urlStr == null)
				return Result.CertificateBroken;
			resp = getReqBody(timeStamp);
			resp = doRequest(urlStr, resp);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return Result.CertificateBroken; // вряд ли такое возможно, т.к. мы
												// сами и генерим
		} catch (IOException e) {
			e.printStackTrace();
			return Result.LicenseServerNotFound;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String answer = verifyResponse(resp, timeStamp);
			if (answer == null)
				return Result.LicenseBroken;
			ArrayList<Pair<String, String>> data = parseNameValue(answer, '\u0002', ':');
			for (Iterator<Pair<String, String>> iterator = data.iterator(); iterator.hasNext();) {
				Pair<String, String> pair = iterator.next();
				if (pair.first.equals(checkLicenseMethod)) {
					newLicense = License.makeString(bin2hex(cert.getSignature()), pair.second);
					license = new License(newLicense, serverPk, (int) (currentDelta / 1000));
					return Result.AllOk;
				}
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return Result.LicenseBroken; // вряд ли такое возможно, т.к. сами
											// лицензию не создаем
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Result.DeviceNotAuthorized;
	}

	private static ArrayList<Pair<String, String>> parseNameValue(String data, char dl, char eq) {
		ArrayList<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
		int s = 0, f, e, len;

		len = data.length();
		while (s < len) {
			if ((f = data.indexOf(dl, s)) < 0)
				f = len;
			String pairStr = data.substring(s, f);
			e = pairStr.indexOf(eq);
			ret.add(new Pair<String, String>(pairStr.substring(0, e), pairStr.substring(e + 1)));

			s = f + 1;
		}
		return ret;
	}

	private String verifyResponse(byte[] resp, long timeStamp) throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException {
		String data = new String(resp);
		int f = data.lastIndexOf(2);
		if (f > 1) {
			String sigStr = data.substring(f + 1);
			data = data.substring(0, f);
			if (data.startsWith("id:")) {
				int ts = data.indexOf(2);
				long serverTimeStamp = timeStamp + Long.decode(data.substring(3, ts));
				if (sigStr.length() == 256) {
					byte[] sig = hex2bin(sigStr);
					byte[] stampedData = new byte[8];
					ByteBuffer.wrap(stampedData).order(ByteOrder.LITTLE_ENDIAN).putLong(serverTimeStamp);
					byte[] signedData = data.getBytes();

					Signature signAlg = Signature.getInstance("SHA1withRSA");
					signAlg.initVerify(serverPk);
					signAlg.update(signedData);
					signAlg.update(stampedData);
					if (signAlg.verify(sig)) {
						return data.substring(ts + 1);
					}
				}
			}
		}
		return null;
	}

	private byte[] doRequest(String urlStr, final byte[] resp) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setDoOutput(true);
		urlConnection.setFixedLengthStreamingMode(resp.length);

		OutputStream out = urlConnection.getOutputStream();
		out.write(resp);
		out.flush();
		out.close();

		BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		int n = 0;
		while (n >= 0) {
			if ((n = in.read(resp)) > 0)
				f.write(resp, 0, n);
		}
		in.close();

		return f.toByteArray();
	}

	private byte[] getReqBody(long timeStamp) throws GeneralSecurityException, UnsupportedEncodingException {
		String data = getReqData();
		ArrayList<Pair<String, String>> reqBody = new ArrayList<Pair<String, String>>();
		reqBody.add(new Pair<String, String>(checkLicenseMethod, data));
		return getReqBody(reqBody, timeStamp).getBytes();
	}

	private String getReqBody(ArrayList<Pair<String, String>> reqBody, long timeStamp) throws GeneralSecurityException,
			UnsupportedEncodingException {
		// calculate sign
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		StringBuilder sb = new StringBuilder();
		String names = "";

		for (Pair<String, String> pair : reqBody) {
			sb.append(URLEncoder.encode(pair.first, "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(pair.second, "UTF-8"));
			sb.append('&');
			names += pair.first + ",";
			md.update(pair.first.getBytes());
			md.update(pair.second.getBytes());
		}

		byte[] hash = new byte[(md.getDigestLength() + 7) / 8 * 8 + 8];
		md.digest(hash, 0, hash.length);
		ByteBuffer.wrap(hash).order(ByteOrder.LITTLE_ENDIAN).putLong(hash.length - 8, timeStamp);

		KeyFactory kf = KeyFactory.getInstance("RSA");
		RSAPublicKey pk = (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(new BigInteger(1, Base64.decode(
				clientKeyPublicModulus, Base64.DEFAULT)), new BigInteger(1, Base64.decode(clientKeyPublicExp,
				Base64.DEFAULT))));
		Cipher rsa;
		rsa = Cipher.getInstance("RSA/None/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pk);
		String sign = bin2hex(rsa.doFinal(hash));

		sb.append(URLEncoder.encode("sign", "UTF-8"));
		sb.append('=');
		sb.append(URLEncoder.encode(names + sign, "UTF-8"));

		return sb.toString();
	}

	private String getUrl() throws CertificateParsingException {
		Iterator<?> i = cert.getIssuerAlternativeNames().iterator();
		while (i.hasNext()) {
			List<?> altName = (List<?>) i.next();
			if (((Integer) altName.get(0)).intValue() == 6) { // 6 - url
				return (String) altName.get(1);
			}
		}
		return null;
	}

	private String getReqData() {
		String ret = "";
		DeviceSpecs appUtils = SLClient.deviceSpecs;
		String sn = bin2hex(cert.getSerialNumber().toByteArray());

		ret = "clientId=" + projId + (char) 1 + "certSN=" + sn + (char) 1 + "orgsId=" + orgsId + (char) 1 + "mmuId="
				+ mmuId + (char) 1 + "merchName=" + name + (char) 1 + "osDevId=" + encodeDevId(appUtils.androidId)
				+ (char) 1 + "IMEI=" + encodeDevId(appUtils.imei) + (char) 1 + "WiFiMAC="
				+ encodeDevId(appUtils.wifiMac) + (char) 1 + "Hardware=" + appUtils.hardware + (char) 1 + "OS="
				+ appUtils.os + (char) 1 + "AppVersion=" + appVer;

		return ret;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	//
	private static class License {
		public int from;
		public int till;
		public int expiration;
		public int delta;
		public String certSignature; // license cert signature (hex string)

		public License(String license, PublicKey rsaPk, int deltaTime) {
			delta = deltaTime;
			from = 0;
			till = -1;
			expiration = -1;
			if (license != null) {
				int f = license.indexOf(1);
				if (f > 0 && (f & 1) == 0) {
					certSignature = license.substring(0, f);
					license = getData(license.substring(f + 1), rsaPk);
					if (license != null)
						for (Pair<String, String> pair : parseNameValue(license, (char) 1, '=')) {
							if (pair.first.equals("till")) {
								till = Integer.parseInt(pair.second);
							} else if (pair.first.equals("from")) {
								from = Integer.parseInt(pair.second);
							} else if (pair.first.equals("expiration")) {
								expiration = Integer.parseInt(pair.second);
							}
						}
				}
			}
		}

		private byte[] toByteArray(int i, int l) {
			byte[] ret = new byte[l];
			ByteBuffer.wrap(ret).order(ByteOrder.LITTLE_ENDIAN).putInt(0, i);
			return ret;
		}

		private String getData(String licStr, PublicKey pk) {
			String ret = null;
			byte[] lic;
			int f = licStr.length();

			// layout: 128-byte signature, 4-byte key seed, then AES-encrypted data
			if (f > (128 + 4) * 2 && (f & 1) == 0) {
				lic = hex2bin(licStr);
				ByteBuffer data = ByteBuffer.wrap(lic).order(ByteOrder.LITTLE_ENDIAN);
				int ks = data.getInt(128);
				int k = calcShifted2(ks);

				try {
					Signature signAlg = Signature.getInstance("SHA1withRSA");
					signAlg.initVerify(pk);
					signAlg.update(lic, 128, lic.length - 128);

					if (signAlg.verify(lic, 0, 128)) {
						Cipher cipher;
						cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
						cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(toByteArray(k, 32), "AES"), new IvParameterSpec(
								toByteArray(ks, 16)));
						byte[] e = cipher.doFinal(lic, 128 + 4, lic.length - 128 - 4);
						ret = new String(e, 0, e.length);
					}
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}

		public static String makeString(String certSignature, String license) {
			return certSignature + (char) 1 + license;
		}

		int calcShifted2(int shifted) {
			int day = ((int) (System.currentTimeMillis() / 1000) + delta - TIME_OFFSET_D) / 24 / 3600;
			int key, div;

			shifted ^= key = 0x20050421;
			day += shifted & 0xffff;
			div = shifted >> 16 & 0xffff;
			return day / div ^ key;
		}

		public Result check() {
			Result ret;
			int cur = ((int) (System.currentTimeMillis() / 1000) + delta - TIME_OFFSET_D) / 24 / 3600;
			if (cur < expiration && expiration >= from && cur >= from - 1) {
				if (till <= cur)
					ret = Result.LastDay;
				else
					ret = Result.AllOk;
			} else
				ret = Result.LicenseExpired;

			return ret;
		}

		// randomly decides whether the license should be re-requested; the chance
		// grows as the current day approaches "till"
		public boolean dropCoin() {
			boolean ret = true;
			int t = (int) (System.currentTimeMillis() / 1000) + delta;
			int f = till - from;
			int curr = ((t - TIME_OFFSET_D) / 24 / 3600) - from;
			if (curr >= 0 && f > curr) {
				Random rnd = new Random(t);
				ret = rnd.nextDouble() * (f * f) < curr * curr;
			}
			return ret;
		}
	}

	public static String bin2hex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte i : data) {
			hex.append(Integer.toHexString((i >> 4) & 0xF));
			hex.append(Integer.toHexString(i & 0xF));
		}
		return hex.toString().toUpperCase();
	}

	public static byte[] hex2bin(String s) {
		int n = s.length() / 2;
		byte ret[] = new byte[n];
		int c;
		for (int i = 0; i < n; i ++) {
			if ((c = s.charAt(2 * i)) >= 'A' && c <= 'F')
				ret[i] = (byte) (10 + c - 'A');
			else if (c >= 'a' && c <= 'f')
				ret[i] = (byte) (10 + c - 'a');
			else
				ret[i] = (byte) (c - '0');
			ret[i] <<= 4;
			if ((c = s.charAt(2 * i + 1)) >= 'A' && c <= 'F')
				ret[i] |= (byte) (10 + c - 'A');
			else if (c >= 'a' && c <= 'f')
				ret[i] |= (byte) (10 + c - 'a');
			else
				ret[i] |= (byte) (c - '0');
		}
		return ret;
	}

}
