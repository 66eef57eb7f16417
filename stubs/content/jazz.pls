[playlist]
NumberOfEntries=1
File1=http://stream.radio.example/jazz.mp3
Title1=Jazz FM
Length1=-1
Version=2
