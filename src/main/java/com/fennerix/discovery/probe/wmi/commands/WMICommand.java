/*
 * Base command for calling one SWbemServices method against a WMI namespace through a VBScript
 * template. It stores the namespace, method name, parameter list and optional timeout, and loads
 * the template during construction. getConfiguredVbScript combines these with the caller's host
 * and credentials into placeholder values for WmiUtil.configVbScript. Subclasses override
 * getVbScript to choose another template and extend getConfiguredVbScript by filling more
 * placeholders in its result.
 */
package com.fennerix.discovery.probe.wmi.commands;

import com.fennerix.discovery.probe.wmi.WmiUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods of the SWbemServices Object
 * 
 */
public class WMICommand implements Command {

    /**
     * Subclasses add these together, 32 + 16 = 48, and pass the sum as the last method parameter.
     */
    protected static final int FORWARD_ONLY = 32;
    protected static final int RETURN_IMMEDIATE = 16;

    /**
     * 30 * 60 = 1800 seconds, used when timeout is null.
     */
    protected static final long DEFAULT_TIMEOUT_SECONDS = 30 * 60;

    private String namespace;
    private String command;
    private String scriptFileName;
    /**
     * Template text, cached once loaded; it is protected so that subclass getVbScript overrides
     * can set it.
     */
    protected String vbScript;
    private Long timeout;
    private List<Object> parameters;

    /**
     * @param namespace
     * @param swbemServicesCommand
     * @param vbscriptFileName
     * @param timeout if you need default set it to null
     * @param parameters
     */
    public WMICommand(String namespace, String swbemServicesCommand, String vbscriptFileName,
                      Long timeout, Object... parameters) {
        super();
        this.namespace = namespace;
        this.command = swbemServicesCommand;
        this.timeout = timeout;
        // Arrays.asList gives a fixed-size list backed by the varargs array. With no arguments the
        // list is empty and the parameter string is empty.
        this.parameters = Arrays.asList(parameters);
        this.scriptFileName = vbscriptFileName;
        // Loads the template now through the overridable getVbScript. scriptFileName is assigned
        // just above so ScriptCommand can read it here; subclass fields are not yet set at this
        // point.
        getVbScript();
    }

    public String getScriptFileName() {
        return this.scriptFileName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((command == null) ? 0 : command.hashCode());
        result = prime * result
                + ((namespace == null) ? 0 : namespace.hashCode());
        result = prime * result
                + ((parameters == null) ? 0 : parameters.hashCode());
        result = prime * result
                + ((timeout == null) ? 0 : timeout.hashCode());
        // The template text takes part in hash and equality, so two commands that load different
        // templates are not equal.
        result = prime * result
                + ((vbScript == null) ? 0 : vbScript.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof WMICommand))
            return false;

        // A MultiCommand argument is rejected here, so a plain command never equals a batch;
        // MultiCommand compares through its own equals.
        if (obj instanceof MultiCommand)
            return false;

        WMICommand other = (WMICommand) obj;
        if (command == null) {
            if (other.command != null)
                return false;
        } else if (!command.equals(other.command))
            return false;
        if (namespace == null) {
            if (other.namespace != null)
                return false;
        } else if (!namespace.equals(other.namespace))
            return false;
        if (parameters == null) {
            if (other.parameters != null)
                return false;
        } else if (!parameters.equals(other.parameters))
            return false;
        if (timeout == null) {
            if (other.timeout != null)
                return false;
        } else if (!timeout.equals(other.timeout))
            return false;
        if (vbScript == null) {
            if (other.vbScript != null)
                return false;
        } else if (!vbScript.equals(other.vbScript))
            return false;
        return true;
    }

    public String getAuthLevel() {
        return "";
    }

    public String getCommand() {
        return command;
    }

    /**
     * Returns null when no template could be loaded. Host, domain and credentials are passed
     * through as given. The auth level comes from getAuthLevel, which is empty here, and the
     * timeout comes from getTimeoutSeconds.
     */
    public String getConfiguredVbScript(String hostname, String domain, String login, String pwd) {
        if (this.getVbScript() == null)
            return null;

        Map<String, String> parameterValues = new HashMap<String, String>();
        parameterValues.put("command", this.getCommand());
        parameterValues.put("parameters", this.getParametersCommaSeparated());
        parameterValues.put("namespace", this.getNamespace());
        parameterValues.put("username", login);
        parameterValues.put("userpass", pwd);
        parameterValues.put("hostname", hostname);
        parameterValues.put("swbemlocator_authlevel", this.getAuthLevel());
        parameterValues.put("userdomain", domain);
        parameterValues.put("timeoutseconds", this.getTimeoutSeconds() + "");
        return WmiUtil.configVbScript(getVbScript(), parameterValues);
    }

    public String getNamespace() {
        return namespace;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    /**
     * Strings are wrapped in double quotes, null becomes the word null, and other values use
     * toString; the trailing separator is then removed. Example for ExecQuery: "SELECT * FROM X",
     * "WQL", 48.
     */
    public String getParametersCommaSeparated() {
        String params = "";

        for (Object object : parameters) {
            if (object == null) {
                params += "null, ";
            } else if (object instanceof String) {
                params += "\"" + object.toString() + "\"" + ", ";
            } else {
                params += object.toString() + ", ";
            }
        }

        params = params.replaceAll(", $", "");
        return params;
    }

    private long getTimeoutSeconds() {
        return (timeout == null ? DEFAULT_TIMEOUT_SECONDS : timeout.longValue());
    }

    public String getVbScript() {
        if (vbScript == null) {
            vbScript = WmiUtil.loadVbScript("wmiCommand.vbs");
        }
        return vbScript;
    }

    @Override
    public String toString() {
        // Example: root\cimv2> ExecQuery("SELECT * FROM X", "WQL", 48). MultiCommand uses this
        // text as its map key.
        return namespace + "> " + this.getCommand() + "("
                + this.getParametersCommaSeparated() + ")";
    }
}
