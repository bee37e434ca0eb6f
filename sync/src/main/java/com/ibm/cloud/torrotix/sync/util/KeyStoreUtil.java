/*
 * Loads a Java KeyStore from a file, or starts an empty one when the file is absent, and writes a
 * KeyStore back to a file. Each method opens and closes its own stream, and the given password is
 * used to check the store on load and to protect it on store.
 */
package com.ibm.cloud.torrotix.sync.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtil {
	public static final Logger log = LoggerFactory.getLogger(KeyStoreUtil.class);
	
	public KeyStore loadKeyStore(String keyStorePath, String keyStoreType, String keyStorePwd) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);

		File keystoreFile = new File(keyStorePath);
		if (keystoreFile.exists()) {
			FileInputStream input = new FileInputStream(keystoreFile);
			try {
				keyStore.load(input, keyStorePwd.toCharArray());
			}
			finally {
				IOUtils.closeQuietly(input);
			}
		}
		else {
			// A null stream makes load create an empty store, so a later writeKeyStore can create
			// the file.
			keyStore.load(null, keyStorePwd.toCharArray());
		}
		
		return keyStore;
	}
	
	public void writeKeyStore(KeyStore keyStore, String keyStorePath, String keyStorePwd) throws Exception{
		File keyStoreFile = new File(keyStorePath);
		keyStoreFile.getParentFile()        // The directory of the key store file
		            .mkdirs();

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(keyStoreFile);
			keyStore.store(fileOutputStream, keyStorePwd.toCharArray());
			log.trace("Saving key store to file [{}]", keyStorePath);
		}
		finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
	}
}
