/*
 * Prepares the game configuration when the application process starts. onCreate copies
 * assets/game.xml out of the installed package into the external files directory, parses it, and
 * hands its settings element to a TelvinixTools instance before calling onCreateApplication. A
 * file named .loadmain in that directory stops the copy, so the game.xml already there is used as
 * it is. Configuration errors stop startup with a RuntimeException; the parsed node stays
 * available through getSettings.
 */
package com.telvinix.integration;

import android.support.multidex.MultiDexApplication;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.tools.TelvinixTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntegrationApplication extends  MultiDexApplication {

	private TelvinixTools tools = new TelvinixTools();
	private Node mSettingsNode;

    @Override
    public void onCreate() {
    	super.onCreate();
    	// The copy has to finish before getSettingsNode reads the file.
    	updateGameXml();
    	try {
    		tools.setApplicationContext(getApplicationContext());
    		mSettingsNode = getSettingsNode();
    		tools.initApplication(mSettingsNode);
    		tools.onCreateApplication();
    	} catch (TelvinixException e) {
    		e.printStackTrace();
    		// Rethrown unchecked so a bad configuration stops application startup rather than
    		// going on with tools not set up.
    		throw new RuntimeException();
    	}
    }
    
    public TelvinixTools getTools() {
    	return tools;
    }
    
    public Node getSettings() {
    	return mSettingsNode;
    }
    
    private static final String GAME_XML = "game.xml";
    private static final String LOADMAIN = ".loadmain";
    
    private void updateGameXml() {
    	File externalFilesDir = Utils.getExternalFilesDir(getApplicationContext());
        if (!externalFilesDir.exists())
        {
        	externalFilesDir.mkdirs();
        }
        
    	// Check if update is required
    	File loadmainFile = new File(externalFilesDir, LOADMAIN); 
    	// Without the marker, the copy runs on every start and overwrites game.xml.
    	if (loadmainFile.exists()) {
    		return;
    	}
        
    	try {
    		// The package resource path is the APK itself, opened as a zip so the asset can be
    		// read by its entry name.
    		ZipFile zip = new ZipFile(getPackageResourcePath());
    		ZipEntry entry = zip.getEntry("assets/" + GAME_XML);
    		// If the package has no game.xml, any copy already in the directory is left in place.
    		if (entry == null) {
    			zip.close();
    			return;
    		}
    		
    		// Copy game config
    		try {
    			InputStream is = zip.getInputStream(entry);
    			try {
    				FileOutputStream out = new FileOutputStream(new File(externalFilesDir, GAME_XML));
    				try {
    					byte[] buffer = new byte[4096];
    					int n;
    					while ( (n = is.read(buffer)) != -1 )
    						out.write(buffer, 0, n);
    				} finally {
    					out.close();
    				}
    			} finally {
    				is.close();
    			}
    		} finally {
    			zip.close();
    		}
    	} catch (IOException e) {
    		// Copy errors are only printed; getSettingsNode then fails if no readable file is
    		// left.
    		e.printStackTrace();
    	}
    }
    
    private Node getSettingsNode() throws TelvinixException {
    
    	File externalFilesDir = Utils.getExternalFilesDir(getApplicationContext());
    	
    	DocumentBuilderFactory builderFac = DocumentBuilderFactory.newInstance();
    	builderFac.setNamespaceAware(true);
    	File file = new File(externalFilesDir, GAME_XML);
    	Node settingsNode = null;

    	Document root = null;
    	try {
    		root = builderFac.newDocumentBuilder().parse(file);
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw new TelvinixException();
    	}
    	
    	NodeList nodes = root.getChildNodes();
    	if (nodes.getLength() > 0) {
    		// Only the document's first child is checked, so a comment or doctype before the root
    		// element makes loading fail.
    		settingsNode = nodes.item(0);
    	}
    	if (settingsNode == null || !settingsNode.getNodeName().equals("settings")) {
    		throw new TelvinixException();
    	}
    	return settingsNode;
    }
}
