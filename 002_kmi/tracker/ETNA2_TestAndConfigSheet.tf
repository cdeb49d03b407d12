<html>
<head><title>Test and Configuration Sheet $RockUnitType$ $RockUnitSerialNo$</title></head>
<body>
<h1>Test and Configuration Sheet</h1>
<table>
<tr><td>Unit</td><td>$RockUnitType$</td></tr>
<tr><td>Serial number</td><td>$RockUnitSerialNo$</td></tr>
<tr><td>MAC address</td><td>$ProcBoardMACAddress$</td></tr>
<tr><td>JVM licence</td><td>$JVMLicense$</td></tr>
<tr><td>Shipped</td><td>$ShipHistory$</td></tr>
<tr><td>Comment</td><td>$Comment$</td></tr>
</table>
<h2>ATE test results</h2>
<pre>$TestDataResults$</pre>
</body>
</html>
