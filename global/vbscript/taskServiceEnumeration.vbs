' Lists the registered tasks of the Task Scheduler, hidden ones included, folder by folder.
' Every task is printed as
'   Path: <task path>
'   StdRegProv <class name>
'   {
'     Name = "...";  Enabled = "True";  State = 3;  LastRunTime = "yyyy-mm-dd hh:mm:ss";
'     NextRunTime = "...";  LastTaskResult = 0;  NumberOfMissedRuns = 0;  XML = "<task definition>";
'   };
' one value a line, strings quoted with \ and " escaped; times that are not set print as "".
' The password comes from the environment variable vspass (comma-separated UTF-16 code units);
' it is used only with a user name.
On Error Resume Next
Const TASK_ENUM_HIDDEN = 1
WScript.Timeout = %TIMEOUTSECONDS%

strComputer = "%HOSTNAME%"
strUser = "%USERNAME%"
strDomain = "%USERDOMAIN%"

Set objTaskService = CreateObject("Schedule.Service")
If strUser = "" Then
	objTaskService.Connect strComputer
Else
	objTaskService.Connect strComputer, strUser, strDomain, DecodePassword()
End If
If Err.Number <> 0 Then
	WScript.StdErr.WriteLine "Schedule.Service: " & Err.Description
	WScript.Quit Err.Number
End If
WScript.StdOut.WriteLine "[SCRIPT_STARTED]"

Call PrintFolder(objTaskService.GetFolder("\"))
WScript.StdOut.WriteLine "[SCRIPT_FINISHED]"

Sub PrintFolder(objFolder)
	Dim objTask, objSubFolder
	On Error Resume Next
	For Each objTask In objFolder.GetTasks(TASK_ENUM_HIDDEN)
		WScript.StdOut.WriteLine "Path: " & objTask.Path
		WScript.StdOut.WriteLine "StdRegProv %CLASSNAME%"
		WScript.StdOut.WriteLine "{"
		WScript.StdOut.WriteLine "  Name = " & Quote(objTask.Name) & ";"
		WScript.StdOut.WriteLine "  Enabled = " & Quote(CStr(objTask.Enabled)) & ";"
		WScript.StdOut.WriteLine "  State = " & objTask.State & ";"
		WScript.StdOut.WriteLine "  LastRunTime = " & Quote(DateText(objTask.LastRunTime)) & ";"
		WScript.StdOut.WriteLine "  NextRunTime = " & Quote(DateText(objTask.NextRunTime)) & ";"
		WScript.StdOut.WriteLine "  LastTaskResult = " & objTask.LastTaskResult & ";"
		WScript.StdOut.WriteLine "  NumberOfMissedRuns = " & objTask.NumberOfMissedRuns & ";"
		WScript.StdOut.WriteLine "  XML = " & Quote(Replace(Replace(objTask.Xml, vbCr, ""), vbLf, "")) & ";"
		WScript.StdOut.WriteLine "};"
	Next
	For Each objSubFolder In objFolder.GetFolders(0)
		Call PrintFolder(objSubFolder)
	Next
End Sub

Function DateText(dtmValue)
	If Year(dtmValue) < 1900 Then
		DateText = ""
	Else
		DateText = Year(dtmValue) & "-" & Right("0" & Month(dtmValue), 2) & "-" & Right("0" & Day(dtmValue), 2) & " " & _
			Right("0" & Hour(dtmValue), 2) & ":" & Right("0" & Minute(dtmValue), 2) & ":" & Right("0" & Second(dtmValue), 2)
	End If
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
