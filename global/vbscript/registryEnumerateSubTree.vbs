' Walks a registry key through StdRegProv down to intMaxDepth levels below it (-1: no limit).
' Every key whose path matches the path filter is printed as
'   Path: <key path>\
'   StdRegProv <class name>
'   {
'     <value name> = <data>;
'   };
' with the values whose names match the name filter: strings quoted with \ and " escaped,
' DWORD and QWORD as numbers, multi-strings as {"a", "b"}, binary data as comma-separated hex bytes.
' The password comes from the environment variable vspass (comma-separated UTF-16 code units);
' it is used only with a user name, since local connections take no credentials.
On Error Resume Next
Const wbemConnectFlagUseMaxWait = 128
Const REG_SZ = 1
Const REG_EXPAND_SZ = 2
Const REG_BINARY = 3
Const REG_DWORD = 4
Const REG_MULTI_SZ = 7
Const REG_QWORD = 11
WScript.Timeout = %TIMEOUTSECONDS%

strComputer = "%HOSTNAME%"
strNamespace = "%NAMESPACE%"
strUser = "%USERNAME%"
strPassword = ""
If strUser <> "" Then strPassword = DecodePassword()
strHive = "%HIVE%"
strKeyPath = "%REGISTRYKEY%"
intMaxDepth = %MAXDEPTH%

Select Case strHive
	Case "HKCR"
		lngHive = &H80000000
	Case "HKCU"
		lngHive = &H80000001
	Case "HKU"
		lngHive = &H80000003
	Case "HKCC"
		lngHive = &H80000005
	Case Else
		lngHive = &H80000002
End Select

Set objPathFilter = New RegExp
objPathFilter.Pattern = "%RGXPATHFILTER%"
objPathFilter.IgnoreCase = True
Set objNameFilter = New RegExp
objNameFilter.Pattern = "%RGXKEYNAMEFILTER%"
objNameFilter.IgnoreCase = True

Set objSWbemLocator = CreateObject("WbemScripting.SWbemLocator")
%SWBEMLOCATOR_AUTHLEVEL%
Set objSWbemService = objSWbemLocator.ConnectServer(strComputer, strNamespace, strUser, strPassword, , , wbemConnectFlagUseMaxWait)
If Err.Number <> 0 Then
	WScript.StdErr.WriteLine Err.Source & ": " & Err.Description
	WScript.Quit Err.Number
End If
Set objRegistry = objSWbemService.Get("StdRegProv")
If Err.Number <> 0 Then
	WScript.StdErr.WriteLine Err.Source & ": " & Err.Description
	WScript.Quit Err.Number
End If
WScript.StdOut.WriteLine "[SCRIPT_STARTED]"

If strKeyPath <> "" And Right(strKeyPath, 1) <> "\" Then strKeyPath = strKeyPath & "\"
Call EnumerateKey(strKeyPath, 0)
WScript.StdOut.WriteLine "[SCRIPT_FINISHED]"

Sub EnumerateKey(strPath, intDepth)
	Dim arrSubKeys, strSubKey
	On Error Resume Next
	If objRegistry.EnumKey(lngHive, strPath, arrSubKeys) <> 0 Then Exit Sub
	If objPathFilter.Test(strPath) Then Call PrintKey(strPath)
	If intMaxDepth >= 0 And intDepth >= intMaxDepth Then Exit Sub
	If IsArray(arrSubKeys) Then
		For Each strSubKey In arrSubKeys
			Call EnumerateKey(strPath & strSubKey & "\", intDepth + 1)
		Next
	End If
End Sub

Sub PrintKey(strPath)
	Dim arrNames, arrTypes, i, varData
	On Error Resume Next
	WScript.StdOut.WriteLine "Path: " & strPath
	WScript.StdOut.WriteLine "StdRegProv %REGISTRYKEYCLASSNAME%"
	WScript.StdOut.WriteLine "{"
	If objRegistry.EnumValues(lngHive, strPath, arrNames, arrTypes) = 0 And IsArray(arrNames) Then
		For i = 0 To UBound(arrNames)
			If arrNames(i) <> "" And objNameFilter.Test(arrNames(i)) Then
				varData = ValueText(strPath, arrNames(i), arrTypes(i))
				If Not IsNull(varData) Then WScript.StdOut.WriteLine "  " & arrNames(i) & " = " & varData & ";"
			End If
		Next
	End If
	WScript.StdOut.WriteLine "};"
End Sub

Function ValueText(strPath, strName, intType)
	Dim varData, varItem, strText
	On Error Resume Next
	ValueText = Null
	Select Case intType
		Case REG_SZ
			If objRegistry.GetStringValue(lngHive, strPath, strName, varData) = 0 Then ValueText = Quote(varData)
		Case REG_EXPAND_SZ
			If objRegistry.GetExpandedStringValue(lngHive, strPath, strName, varData) = 0 Then ValueText = Quote(varData)
		Case REG_DWORD
			If objRegistry.GetDWORDValue(lngHive, strPath, strName, varData) = 0 Then ValueText = CStr(varData)
		Case REG_QWORD
			If objRegistry.GetQWORDValue(lngHive, strPath, strName, varData) = 0 Then ValueText = CStr(varData)
		Case REG_MULTI_SZ
			If objRegistry.GetMultiStringValue(lngHive, strPath, strName, varData) = 0 And IsArray(varData) Then
				strText = ""
				For Each varItem In varData
					If strText <> "" Then strText = strText & ", "
					strText = strText & Quote(varItem)
				Next
				ValueText = "{" & strText & "}"
			End If
		Case REG_BINARY
			If objRegistry.GetBinaryValue(lngHive, strPath, strName, varData) = 0 And IsArray(varData) Then
				strText = ""
				For Each varItem In varData
					If strText <> "" Then strText = strText & ","
					strText = strText & LCase(Right("0" & Hex(varItem), 2))
				Next
				ValueText = strText
			End If
	End Select
End Function

Function Quote(strText)
	Quote = """" & Replace(Replace(strText, "\", "\\"), """", "\""") & """"
End Function

Function DecodePassword()
	Dim strEncoded, strCode
	DecodePassword = ""
	strEncoded = CreateObject("WScript.Shell").ExpandEnvironmentStrings("%vspass%")
	If strEncoded = "%vspass%" Or strEncoded = "" Then Exit Function
	For Each strCode In Split(strEncoded, ",")
		DecodePassword = DecodePassword & ChrW(CLng(strCode))
	Next
End Function
