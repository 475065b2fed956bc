package info.cqs.remotefs.test;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * A very basic test-suite for the RemoteFSBean.
 * 
 */
public class TestRemoteFSBean extends TestCase {
	
	// Set to false to test against the plain FTP server instead of SFTP
	private static boolean SECURE =  true;

	// The name of the directory to test in
	private String dirname;
	
	// The name of the remote test directory to create, i.e. ~/public/testdir
	private String testDirName = "testdir";
	
	// Name of the remote test file
	private String testFileName = "upload.test"; 	

	public TestRemoteFSBean() {
		this.dirname = "public";
	}
	
	// The names of server, user and password depends on the configuration of the
	// test server (the remote server)
	private String getServer(){
		// SECURE picks server, user and password together, so flipping it switches all three to
		// the other test server.
		if(SECURE)
			return "sftpserver";
		return "ftpserver";		
	}
	
    private String getUser() {
    	if(SECURE)
    		return "SftpUser";
    	return "FtpUser";
    }
    
    private String getPassword(){
    	if(SECURE)
    		return "SftpPwd";
    	return "FtpPwd";
    }

    private RemoteFSBean getBean(){
    	RemoteFSBean bean = new RemoteFSBean();
		// The bean's protocol must match the SECURE flag, or it would speak the wrong protocol to
		// the chosen server.
		bean.setSecure(SECURE);
		return bean;
    }
	
    /*
     * Remove test data if it exists on remote system
     * to avoid confusion with test-case result.
     */
	private void removeTestData(){
		System.out.println("Removing previous test-data ...");
		RemoteFSBean bean = getBean();
		try 
		{
			bean.connect(getServer(), getUser(), getPassword());			
			bean.setDirectory(dirname);			
			// Each removal has its own try, so a missing directory does not stop the file removal;
			// failures are ignored because the data may not exist.
			try{
				bean.removeDirectory(testDirName);
			}
			catch (Exception e){}
			try{
				bean.removeFile(testFileName);
			}
			catch (Exception e){}
			bean.disconnect();
		} 
		catch (IOException e) {
			fail(e.getMessage());
		} 
		catch (RemoteFSException e)
		{
			fail(e.getMessage());
		}		
		System.out.println("... test-data removed");
	}
	
	/**
	 * Lists the current remote directory and expects at least one entry.
	 */
	public void testGetFiles(){
		RemoteFSBean bean = getBean();
		try 
		{
			// Test connection
			bean.connect(getServer(), getUser(), getPassword());			
			
			RemoteFile[] files = bean.getFiles();
			assertNotNull("Expected files", files);
			// This needs the test user's login directory to hold at least one entry.
			assertTrue("Expected > 0 files", files.length > 0);
			bean.disconnect();
		} 
		catch (IOException e) {
			fail(e.getMessage());
		} 
		catch (RemoteFSException e)
		{
			fail(e.getMessage());
		}
	}

	/**
	 * Test upload and remove of file and directory.
	 */
	public void testPutRemove(){
		// Leftovers from an earlier run are cleared first, so createDirectory does not meet an
		// existing directory and the scans below see only this run's data.
		removeTestData();
		System.out.println("Starting PutRemove test");
		RemoteFSBean bean = getBean();
		try 
		{
			// Test connection
			bean.connect(getServer(), getUser(), getPassword());
			assertTrue("Not connected", bean.isConnected());
			
			bean.setDirectory(dirname);
			String curDir = bean.getDirectory();
			// Only the suffix is compared, so any path ending in dirname passes.
			assertTrue("Not in public directory", curDir.endsWith(dirname));
			
			bean.createDirectory(testDirName);

			// Local test file, relative to the working directory
			File f = new File(testFileName);
			System.out.println(f.getAbsolutePath());
			System.out.println(f.getName());
		
			// Upload file
			bean.putFile(f);
			
			// Verify check for existence on remote site
			RemoteFile[] files = bean.getFiles();
			boolean fileFound = false;
			boolean dirFound = false;
			// The scan stops once both are found; a matching name of the wrong kind fails at once.
			for(int i = 0; !(fileFound && dirFound) && i < files.length; i++){
				RemoteFile rm = files[i];
				if(rm.getName().equals(f.getName())){
					if(rm.isFile())
						fileFound = true;
					else
						fail("Found file is not a file");
				}
				else if(rm.getName().equals(testDirName)){
					if(rm.isDirectory())
						dirFound = true;
					else
						fail("Found file is not a directory");
				}
			}
			assertTrue("Uploaded file not found", fileFound);
			assertTrue("Created directory not found", dirFound);
						
			// Change directory and verify success
			bean.toParentDirectory();
			String newDir = bean.getDirectory();
			// This only checks that the directory differs, not which directory it became.
			assertTrue("Directory not changed", !newDir.equals(curDir));
			
			// This literal must equal dirname from the constructor, or the removals run in the
			// wrong directory.
			bean.setDirectory("public");
			bean.removeFile(f.getName());
			bean.removeDirectory(testDirName);
			
			// Verify check for file removed
			files = bean.getFiles();
			fileFound = false;
			dirFound = false;
			// The same scan as above, but after removal both flags must stay false.
			for(int i = 0; !(fileFound && dirFound) && i < files.length; i++){
				RemoteFile rm = files[i];
				if(rm.getName().equals(f.getName())){
					if(rm.isFile())
						fileFound = true;
					else
						fail("Found file is not a file");
				}
				else if(rm.getName().equals(testDirName)){
					if(rm.isDirectory())
						dirFound = true;
					else
						fail("Found file is not a directory");
				}
			}
			assertFalse("Uploaded file still on remote server. Not removed.", fileFound);
			assertFalse("Created directory still on remote server. Not removed", dirFound);
			bean.disconnect();
			assertFalse("Still connected", bean.isConnected());
		} 
		catch (IOException e) {
			fail(e.getMessage());
		} 
		catch (RemoteFSException e)
		{
			fail(e.getMessage());
		}
		System.out.println("PutRemove test finished");
	}

	/**
	 * Test set/isForceUTF8
	 */
	public void testSetForceUTF8(){
		RemoteFSBean bean = getBean();
		try
		{
			// No connect is made, so these setters are checked on an unconnected bean.
			bean.setForceUTF8(true);
			assertTrue(bean.isForceUTF8());

			bean.setForceUTF8(false);
			assertFalse(bean.isForceUTF8());

			bean.setForceUTF8(true);
			assertTrue(bean.isForceUTF8());
		} 
		catch (RemoteFSException e)
		{
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	/**
	 * Test set/isPassiveMode
	 */
	public void testSetPassiveMode(){
		RemoteFSBean bean = getBean();
		try
		{
			bean.setPassiveMode(true);
			assertTrue(bean.isPassiveMode());

			bean.setPassiveMode(false);
			assertFalse(bean.isPassiveMode());

			bean.setPassiveMode(true);
			assertTrue(bean.isPassiveMode());
		} 
		catch (RemoteFSException e)
		{
			e.printStackTrace();
			fail(e.getMessage());
		}	
		
		
	}

	/**
	 * Test get/setPort
	 */
	public void testSetPort(){
		RemoteFSBean bean = getBean();
		try
		{
			// The values are only read back, so 11 need not be a listening port.
			bean.setPort(22);
			assertEquals(22, bean.getPort());
			bean.setPort(11);
			assertEquals(11, bean.getPort());
		} 
		catch (RemoteFSException e)
		{
			e.printStackTrace();
			fail(e.getMessage());
		}		
	}

	/**
	 * Test set/isSecure
	 */
	public void testSetSecure(){
		RemoteFSBean bean = getBean();
		bean.setSecure(true);
		assertTrue(bean.isSecure());

		bean.setSecure(false);
		assertFalse(bean.isSecure());

		bean.setSecure(true);
		assertTrue(bean.isSecure());
	}

	/**
	 * Test of connection.
	 */
	public void testTestConnection(){
		RemoteFSBean bean = getBean();
		try 
		{
			// testConnection is given the credentials itself, so no earlier connect is needed.
			bean.testConnection(getServer(), getUser(), getPassword());
		} 
		catch (Exception e) {
			fail(e.getMessage());
		} 
	}
}
