' Prints every share (Win32_Share) as CIM-XML for the share reader: an OBJECT element holding the
' instance text of a share (GetText_ in CIM DTD 2.0 form) and, nested in it, its directory with the
' directory's security, the share's security and the open connections to the share. Security is
' an OBJECT holding the setting, its ACEs (Win32_ACE), the owner (SECOWNER), the owner group
' (SECGROUP), or NULLDACL when the descriptor has no DACL.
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

For Each objShare In objSWbemService.InstancesOf("Win32_Share")
	Call PrintShare(objShare)
Next
WScript.StdOut.WriteLine "[SCRIPT_FINISHED]"

Sub PrintShare(objShare)
	Dim objDirectory, objSetting, objConnection
	On Error Resume Next
	WScript.StdOut.WriteLine "<OBJECT CLASS=""Win32_Share"">"
	WScript.StdOut.WriteLine objShare.GetText_(wbemObjectTextFormatCIMDTD20)
	For Each objDirectory In objShare.Associators_("Win32_ShareToDirectory")
		WScript.StdOut.WriteLine "<OBJECT CLASS=""Win32_Directory"">"
		WScript.StdOut.WriteLine objDirectory.GetText_(wbemObjectTextFormatCIMDTD20)
		Set objSetting = objSWbemService.Get("Win32_LogicalFileSecuritySetting.Path=""" & Replace(objDirectory.Name, "\", "\\") & """")
		If Err.Number = 0 Then Call PrintSecurity("Win32_LogicalFileSecuritySetting", objSetting)
		Err.Clear
		WScript.StdOut.WriteLine "</OBJECT>"
	Next
	Err.Clear
	Set objSetting = objSWbemService.Get("Win32_LogicalShareSecuritySetting.Name=""" & Replace(objShare.Name, "\", "\\") & """")
	If Err.Number = 0 Then Call PrintSecurity("Win32_LogicalShareSecuritySetting", objSetting)
	Err.Clear
	For Each objConnection In objSWbemService.ExecQuery("SELECT * FROM Win32_ServerConnection WHERE ShareName = '" & Replace(objShare.Name, "\", "\\") & "'")
		WScript.StdOut.WriteLine "<OBJECT CLASS=""Win32_ServerConnection"">"
		WScript.StdOut.WriteLine objConnection.GetText_(wbemObjectTextFormatCIMDTD20)
		WScript.StdOut.WriteLine "</OBJECT>"
	Next
	Err.Clear
	WScript.StdOut.WriteLine "</OBJECT>"
End Sub

Sub PrintSecurity(strClass, objSetting)
	Dim objDescriptor, objAce
	On Error Resume Next
	WScript.StdOut.WriteLine "<OBJECT CLASS=""" & strClass & """>"
	WScript.StdOut.WriteLine objSetting.GetText_(wbemObjectTextFormatCIMDTD20)
	If objSetting.GetSecurityDescriptor(objDescriptor) = 0 Then
		If IsNull(objDescriptor.DACL) Then
			WScript.StdOut.WriteLine "<OBJECT CLASS=""NULLDACL""></OBJECT>"
		Else
			For Each objAce In objDescriptor.DACL
				WScript.StdOut.WriteLine "<OBJECT CLASS=""Win32_ACE"">"
				WScript.StdOut.WriteLine objAce.GetText_(wbemObjectTextFormatCIMDTD20)
				WScript.StdOut.WriteLine "</OBJECT>"
			Next
		End If
		If Not IsNull(objDescriptor.Owner) Then
			WScript.StdOut.WriteLine "<OBJECT CLASS=""SECOWNER"">"
			WScript.StdOut.WriteLine objDescriptor.Owner.GetText_(wbemObjectTextFormatCIMDTD20)
			WScript.StdOut.WriteLine "</OBJECT>"
		End If
		If Not IsNull(objDescriptor.Group) Then
			WScript.StdOut.WriteLine "<OBJECT CLASS=""SECGROUP"">"
			WScript.StdOut.WriteLine objDescriptor.Group.GetText_(wbemObjectTextFormatCIMDTD20)
			WScript.StdOut.WriteLine "</OBJECT>"
		End If
	End If
	WScript.StdOut.WriteLine "</OBJECT>"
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
