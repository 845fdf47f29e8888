' Prints every management agent (MIIS_ManagementAgent) of the identity integration server as
' CIM-XML: an OBJECT element holding the agent's instance text (GetText_ in CIM DTD 2.0 form)
' and one OBJPROPERTY element for each result of the agent's run methods.
' The password comes from the environment variable vspass (comma-separated UTF-16 code units);
' it is used only with a user name, since local connections take no credentials.
On Error Resume Next
Const wbemConnectFlagUseMaxWait = 128
Const wbemObjectTextFormatCIMDTD20 = 1
WScript.Timeout = %TIMEOUTSECONDS%

strComputer = "%HOSTNAME%"
strNamespace = "%NAMESPACE%"
strUser = "%USERNAME%"
strPassword = ""
If strUser <> "" Then strPassword = DecodePassword()

Set objSWbemLocator = CreateObject("WbemScripting.SWbemLocator")
%SWBEMLOCATOR_AUTHLEVEL%
Set objSWbemService = objSWbemLocator.ConnectServer(strComputer, strNamespace, strUser, strPassword, , , wbemConnectFlagUseMaxWait)
If Err.Number <> 0 Then
	WScript.StdErr.WriteLine Err.Source & ": " & Err.Description
	WScript.Quit Err.Number
End If
WScript.StdOut.WriteLine "[SCRIPT_STARTED]"

For Each objAgent In objSWbemService.InstancesOf("MIIS_ManagementAgent")
	If Err.Number <> 0 Then Exit For
	WScript.StdOut.WriteLine "<OBJECT CLASS=""MIIS_ManagementAgent"">"
	WScript.StdOut.WriteLine objAgent.GetText_(wbemObjectTextFormatCIMDTD20)
	Call PrintResult("RunNumber", objAgent.RunNumber())
	Call PrintResult("RunProfile", objAgent.RunProfile())
	Call PrintResult("RunStatus", objAgent.RunStatus())
	Call PrintResult("RunStartTime", objAgent.RunStartTime())
	Call PrintResult("RunEndTime", objAgent.RunEndTime())
	Call PrintResult("NumCSObjects", objAgent.NumCSObjects())
	Err.Clear
	WScript.StdOut.WriteLine "</OBJECT>"
Next
If Err.Number <> 0 Then
	WScript.StdOut.WriteLine "ERROR-OCCURED:[" & Hex(Err.Number) & " " & Err.Source & ": " & Err.Description & "]"
	Err.Clear
End If
WScript.StdOut.WriteLine "[SCRIPT_FINISHED]"

Sub PrintResult(strName, varValue)
	WScript.StdOut.WriteLine "<OBJPROPERTY NAME=""" & strName & """>" & Replace(Replace(Replace(CStr(varValue), "&", "&amp;"), "<", "&lt;"), ">", "&gt;") & "</OBJPROPERTY>"
End Sub

Function DecodePassword()
	Dim strEncoded, strCode
	DecodePassword = ""
	strEncoded = CreateObject("WScript.Shell").ExpandEnvironmentStrings("%vspass%")
	If strEncoded = "%vspass%" Or strEncoded = "" Then Exit Function
	For Each strCode In Split(strEncoded, ",")
		DecodePassword = DecodePassword & ChrW(CLng(strCode))
	Next
End Function
