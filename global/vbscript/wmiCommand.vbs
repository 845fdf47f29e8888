' Runs one SWbemServices call in a WMI namespace and prints every object it returns
' as a "Path: <object path>" line followed by the object's MOF text.
' The password comes from the environment variable vspass (comma-separated UTF-16 code units);
' it is used only with a user name, since local connections take no credentials.
On Error Resume Next
Const wbemConnectFlagUseMaxWait = 128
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

Set colObjects = objSWbemService.%COMMAND%(%PARAMETERS%)
If Err.Number = 0 Then
	For Each objObject In colObjects
		If Err.Number <> 0 Then Exit For
		WScript.StdOut.WriteLine "Path: " & objObject.Path_.Path
		WScript.StdOut.WriteLine objObject.GetObjectText_
	Next
End If
If Err.Number <> 0 Then
	WScript.StdOut.WriteLine "ERROR-OCCURED:[" & Hex(Err.Number) & " " & Err.Source & ": " & Err.Description & "]"
	Err.Clear
End If
WScript.StdOut.WriteLine "[SCRIPT_FINISHED]"

Function DecodePassword()
	Dim strEncoded, strCode
	DecodePassword = ""
	strEncoded = CreateObject("WScript.Shell").ExpandEnvironmentStrings("%vspass%")
	If strEncoded = "%vspass%" Or strEncoded = "" Then Exit Function
	For Each strCode In Split(strEncoded, ",")
		DecodePassword = DecodePassword & ChrW(CLng(strCode))
	Next
End Function
