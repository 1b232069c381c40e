// Stands in for the Open Measurement SDK service script that ad web views inject; it measures nothing.
