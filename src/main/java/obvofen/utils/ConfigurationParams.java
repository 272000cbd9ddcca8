package obvofen.utils;

import java.applet.AppletContext;

/**
 * Container class for all configuration options. 
 */
public class ConfigurationParams {

	public boolean isAnApplet;
	public AppletContext appletContext;
	public String appPath;
	public String tempPath;
	public boolean tempInputFile;
	public String inputIDToStoreResult;
	public String formIDToSubmit;
	public String submitActionToPerform;
	public String proxySettingsFile;

	/**
	 * Constructs a new <code>ConfigurationParams</code> object.
	 * 
	 * @param IsAnApplet
	 *            If this flag is set this application will behave as an Applet.
	 * @param appletContext
	 *            The Applet context.
	 * @param appPath
	 *            The path of the Applet.
	 * @param tempPath
	 *            The path of the temporary directory.
	 * @param tempInputFile
	 *            Whether the input file is a temporary file.
	 * @param inputIDToStoreResult
	 *            The ID of the <code>INPUT</code> HTML form element that stores
	 *            the result of the Applet operation.
	 * @param formIDToSubmit
	 *            The ID of the html form element that is to be submitted.
	 * @param submitActionToPerform
	 *            The SUBMIT action to perform.
	 * @param proxySettingsFile
	 *            The path of the file containing information for the proxy
	 *            server.
	 */
	public ConfigurationParams(boolean IsAnApplet, AppletContext appletContext,
			String appPath, String tempPath, boolean tempInputFile,
			String inputIDToStoreResult, String formIDToSubmit,
			String submitActionToPerform, String proxySettingsFile) {

		this.isAnApplet = IsAnApplet;
		this.appletContext = appletContext;
		this.appPath = appPath;
		this.tempPath = tempPath;
		this.tempInputFile = tempInputFile;
		this.inputIDToStoreResult = inputIDToStoreResult;
		this.formIDToSubmit = formIDToSubmit;
		this.submitActionToPerform = submitActionToPerform;
		this.proxySettingsFile = proxySettingsFile;
	}
}
